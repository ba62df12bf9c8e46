/* Stand-in for the mapping engine: a unit of length, defined by its length in metres. */
package com.zalberio.unit;

public class LinearUnit extends Unit {

    public static final LinearUnit kilometer = new LinearUnit("kilometer", "km", 1000.0);
    public static final LinearUnit meter = new LinearUnit("meter", "m", 1.0);
    public static final LinearUnit centimeter = new LinearUnit("centimeter", "cm", 0.01);
    public static final LinearUnit millimeter = new LinearUnit("millimeter", "mm", 0.001);
    public static final LinearUnit mile = new LinearUnit("mile", "mi", 1609.344);
    public static final LinearUnit nauticalMile = new LinearUnit("nautical mile", "nmi", 1852.0);
    public static final LinearUnit yard = new LinearUnit("yard", "yd", 0.9144);
    public static final LinearUnit foot = new LinearUnit("foot", "ft", 0.3048);
    public static final LinearUnit surveyFoot = new LinearUnit("survey foot", "survey ft", 1200.0 / 3937.0);
    public static final LinearUnit inch = new LinearUnit("inch", "in", 0.0254);
    public static final LinearUnit link = new LinearUnit("link", "li", 0.201168);
    public static final LinearUnit chain = new LinearUnit("chain", "ch", 20.1168);
    public static final LinearUnit rod = new LinearUnit("rod", "rd", 5.0292);
    /** A typographic point, 1/72 inch. */
    public static final LinearUnit point = new LinearUnit("point", "pt", 0.0254 / 72.0);

    static final LinearUnit[] ALL = {kilometer, meter, centimeter, millimeter, mile, nauticalMile, yard,
        foot, surveyFoot, inch, link, chain, rod, point};

    private final double meters;

    /** A unit of the given length in metres, such as the size of a device pixel. */
    public LinearUnit(String name, String abbreviation, double meters) {
        super(name, abbreviation);
        this.meters = meters;
    }

    /** The length of one of this unit in metres. */
    public double getMeters() {
        return meters;
    }

    /** Converts value, given in the unit from, into this unit. */
    public double convert(double value, LinearUnit from) {
        return value * from.meters / meters;
    }

    public boolean equals(Object o) {
        return o instanceof LinearUnit && ((LinearUnit) o).meters == meters
                && ((LinearUnit) o).getAbbreviation().equals(getAbbreviation());
    }

    public int hashCode() {
        return getAbbreviation().hashCode();
    }
}

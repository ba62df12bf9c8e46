/* Stand-in for the mapping engine: a unit of measure, known by its name and abbreviation. */
package com.zalberio.unit;

import java.io.Serializable;

public abstract class Unit implements Serializable {

    private final String name;
    private final String abbreviation;

    protected Unit(String name, String abbreviation) {
        this.name = name;
        this.abbreviation = abbreviation;
    }

    public String getName() {
        return name;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    /** The code of the unit, its abbreviation. */
    public String getCode() {
        return abbreviation;
    }

    /** The abbreviation, which UnitFactory reads back. */
    public String toString() {
        return abbreviation;
    }
}

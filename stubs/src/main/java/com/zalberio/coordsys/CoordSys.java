/* Stand-in for the mapping engine: a coordinate system, read from and written as a MapBasic
 * "CoordSys" clause. It does the projection arithmetic for longitude/latitude (1), Lambert
 * conformal conic (3), transverse Mercator (8) and Mercator (10; on the sphere of datum 157, the
 * web map projection), plus non-earth systems; other projections are refused. Datum shifts are
 * not applied: only each datum's ellipsoid and prime meridian are used. */
package com.zalberio.coordsys;

import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordSys implements Serializable {

    private static final Pattern AFFINE = Pattern.compile(
            "(?i)\\s*Affine\\s+Units\\s+\"([^\"]*)\"\\s*,((?:\\s*[-+0-9.eE]+\\s*,){5}\\s*[-+0-9.eE]+)");
    private static final Pattern BOUNDS = Pattern.compile(
            "(?i)\\s*Bounds\\s*\\(\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*\\)\\s*\\(\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*\\)\\s*");

    public static final CoordSys longLatDatumless = createFromMapBasic("CoordSys Earth Projection 1, 0");
    public static final CoordSys longLatWGS84 = createFromMapBasic("CoordSys Earth Projection 1, 104");
    public static final CoordSys longLatNAD83 = createFromMapBasic("CoordSys Earth Projection 1, 74");

    private final boolean earth;
    private final int projection;
    private final int datum;
    private final LinearUnit unit;
    private final double[] params;
    private final double[] affine;
    /** The clause without its Bounds, and the whole clause. */
    private final String system;
    private final String text;

    private CoordSys(boolean earth, int projection, List<String> datumTokens, LinearUnit unit,
            List<String> paramTokens, String affineUnit, String[] affineTokens, String[] boundsTokens) {
        this.earth = earth;
        this.projection = projection;
        this.datum = datumTokens.isEmpty() ? 0 : (int) Double.parseDouble(datumTokens.get(0));
        this.unit = unit;
        this.params = new double[paramTokens.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = Double.parseDouble(paramTokens.get(i));
        }
        StringBuilder sb = new StringBuilder("CoordSys ");
        if (earth) {
            sb.append("Earth Projection ").append(projection);
            for (String d : datumTokens) {
                sb.append(", ").append(d);
            }
            if (unit != null) {
                sb.append(", \"").append(unit.getAbbreviation()).append('"');
            }
            for (String p : paramTokens) {
                sb.append(", ").append(p);
            }
        } else {
            sb.append("NonEarth Units \"").append(unit.getAbbreviation()).append('"');
        }
        if (affineTokens != null) {
            affine = new double[6];
            for (int i = 0; i < 6; i++) {
                affine[i] = Double.parseDouble(affineTokens[i]);
            }
            sb.append(" Affine Units \"").append(affineUnit).append("\", ").append(String.join(", ", affineTokens));
        } else {
            affine = null;
        }
        system = sb.toString();
        if (boundsTokens != null) {
            sb.append(" Bounds (").append(boundsTokens[0]).append(", ").append(boundsTokens[1]).append(") (")
                    .append(boundsTokens[2]).append(", ").append(boundsTokens[3]).append(')');
        }
        text = sb.toString();
    }

    /**
     * Reads a MapBasic clause such as CoordSys Earth Projection 10, 157, "m", 0 or
     * CoordSys NonEarth Units "m" Bounds (0, 0) (100, 100); the leading "CoordSys" may be left out.
     */
    public static CoordSys createFromMapBasic(String mapBasic) {
        if (mapBasic == null) {
            throw new IllegalArgumentException("no coordinate system");
        }
        String s = mapBasic.trim();
        if (s.regionMatches(true, 0, "CoordSys", 0, 8)) {
            s = s.substring(8).trim();
        }
        String[] boundsTokens = null;
        Matcher b = BOUNDS.matcher(s);
        if (b.find()) {
            boundsTokens = new String[] {b.group(1), b.group(2), b.group(3), b.group(4)};
            s = (s.substring(0, b.start()) + " " + s.substring(b.end())).trim();
        }
        String affineUnit = null;
        String[] affineTokens = null;
        Matcher a = AFFINE.matcher(s);
        if (a.find()) {
            affineUnit = a.group(1);
            affineTokens = splitList(a.group(2)).toArray(new String[0]);
            if (affineTokens.length != 6) {
                throw new IllegalArgumentException("bad affine clause: " + mapBasic);
            }
            s = (s.substring(0, a.start()) + " " + s.substring(a.end())).trim();
        }
        String lower = s.toLowerCase();
        if (lower.startsWith("nonearth")) {
            Matcher m = Pattern.compile("(?i)NonEarth\\s+Units\\s+\"([^\"]*)\"\\s*").matcher(s);
            if (!m.matches()) {
                throw new IllegalArgumentException("bad coordinate system: " + mapBasic);
            }
            return new CoordSys(false, 0, new ArrayList<String>(), unit(m.group(1), mapBasic),
                    new ArrayList<String>(), affineUnit, affineTokens, boundsTokens);
        }
        Matcher m = Pattern.compile("(?i)Earth\\s+Projection\\s+(.*)").matcher(s);
        if (!m.matches()) {
            throw new IllegalArgumentException("bad coordinate system: " + mapBasic);
        }
        List<String> tokens = splitList(m.group(1));
        if (tokens.size() < 2) {
            throw new IllegalArgumentException("bad coordinate system: " + mapBasic);
        }
        int projection = (int) Double.parseDouble(tokens.get(0));
        if (projection != 1 && projection != 3 && projection != 8 && projection != 10) {
            throw new IllegalArgumentException("projection " + projection + " is not supported: " + mapBasic);
        }
        List<String> datum = new ArrayList<String>();
        LinearUnit unit = null;
        List<String> params = new ArrayList<String>();
        int i = 1;
        while (i < tokens.size() && !tokens.get(i).startsWith("\"")) {
            datum.add(tokens.get(i++));
        }
        if (i < tokens.size()) {
            unit = unit(tokens.get(i++).replace("\"", ""), mapBasic);
            params.addAll(tokens.subList(i, tokens.size()));
        }
        if (projection != 1 && unit == null) {
            throw new IllegalArgumentException("no unit in coordinate system: " + mapBasic);
        }
        return new CoordSys(true, projection, datum, unit, params, affineUnit, affineTokens, boundsTokens);
    }

    /**
     * Reads the values that follow "CoordSys Earth Projection", as a projection file lists them:
     * "8, 74, 7, -81, 0, 0.9996, 500000, 0". The unit may be quoted or given by its number (7 is
     * metres).
     */
    public static CoordSys createFromPRJ(String prj) {
        List<String> tokens = splitList(prj);
        if (tokens.size() > 2 && !tokens.get(0).equals("1") && !tokens.get(2).startsWith("\"")) {
            if (!tokens.get(2).equals("7")) {
                throw new IllegalArgumentException("unit number not supported: " + prj);
            }
            tokens.set(2, "\"m\"");
        }
        return createFromMapBasic("CoordSys Earth Projection " + String.join(", ", tokens));
    }

    private static List<String> splitList(String s) {
        List<String> list = new ArrayList<String>();
        for (String t : s.split(",")) {
            if (t.trim().length() > 0) {
                list.add(t.trim());
            }
        }
        return list;
    }

    private static LinearUnit unit(String abbreviation, String mapBasic) {
        LinearUnit u = UnitFactory.createLinearUnit(abbreviation);
        if (u == null) {
            throw new IllegalArgumentException("unknown unit \"" + abbreviation + "\" in " + mapBasic);
        }
        return u;
    }

    /** The MapBasic clause, "CoordSys Earth Projection ..." or "CoordSys NonEarth Units ...". */
    public String toMapBasicString() {
        return text;
    }

    /** The MapBasic clause, as toMapBasicString. */
    public String createMapBasicString() {
        return toMapBasicString();
    }

    /** The MapBasic clause, as toMapBasicString. */
    public String toMapBasicString2() {
        return toMapBasicString();
    }

    /**
     * The EPSG code of this system; when it has none, the values after "CoordSys Earth Projection "
     * (as a projection file writes them), or the clause of a non-earth system.
     */
    public String getCode() {
        Integer code = CoordSysFactory.epsgCode(this);
        if (code != null) {
            return code.toString();
        }
        return earth ? system.substring("CoordSys Earth Projection ".length()) : system;
    }

    /** "EPSG" when this system has an EPSG code, else null. */
    public String getCodeSpace() {
        return CoordSysFactory.epsgCode(this) != null ? "EPSG" : null;
    }

    public String getSrsName() {
        return com.zalberio.xmlprot.csys.CoordSysXMLCreator.constructSrsName(this);
    }

    public boolean isLongLat() {
        return earth && projection == 1;
    }

    public boolean isEarth() {
        return earth;
    }

    /** The unit of the coordinates; null for longitude/latitude (degrees). */
    public LinearUnit getUnits() {
        return unit;
    }

    /**
     * This system with the affine x' = a x + b y + c, y' = d x + e y + f applied after its own Affine
     * clause, if it has one; units names the unit of x', y'.
     */
    public CoordSys withAffine(String units, double a, double b, double c, double d, double e, double f) {
        double[] m = affine == null ? new double[] {1, 0, 0, 0, 1, 0} : affine;
        double[] t = {a * m[0] + b * m[3], a * m[1] + b * m[4], a * m[2] + b * m[5] + c,
            d * m[0] + e * m[3], d * m[1] + e * m[4], d * m[2] + e * m[5] + f};
        StringBuilder sb = new StringBuilder(affine == null ? system : system.substring(0, system.indexOf(" Affine Units")));
        sb.append(" Affine Units \"").append(units).append('"');
        for (double v : t) {
            sb.append(", ").append(v);
        }
        return createFromMapBasic(sb.toString());
    }

    /** Same system, whatever Bounds are given. */
    public boolean equivalent(CoordSys other) {
        return other != null && system.equals(other.system);
    }

    /** The clause without its Bounds. */
    String toSystemString() {
        return system;
    }

    public boolean equals(Object o) {
        return o instanceof CoordSys && text.equals(((CoordSys) o).text);
    }

    public int hashCode() {
        return text.hashCode();
    }

    public String toString() {
        return toMapBasicString();
    }

    // ---------------------------------------------------------------------------------------
    // projection arithmetic

    /** Ellipsoid semi-major axis, inverse flattening (0 for a sphere) and prime meridian. */
    private double[] datumValues() {
        switch (datum) {
            case 74: // NAD 83, GRS 80
                return new double[] {6378137.0, 298.257222101, 0};
            case 157: // WGS 84 sphere of the web maps
                return new double[] {6378137.0, 0, 0};
            case 1002: // NTF, Clarke 1880 (IGN), Paris meridian
                return new double[] {6378249.2, 293.4660212936269, 2.33722917};
            default: // WGS 84, and systems with no datum
                return new double[] {6378137.0, 298.257223563, 0};
        }
    }

    private double param(int i, double missing) {
        return i < params.length ? params[i] : missing;
    }

    /** Converts x, y of this system into Greenwich longitude and latitude in degrees, in place. */
    void toLongLat(double[] p) {
        undoAffine(p);
        double[] dv = datumValues();
        double a = dv[0];
        double e2 = dv[1] == 0 ? 0 : (2 - 1 / dv[1]) / dv[1];
        double e = Math.sqrt(e2);
        double pm = dv[2];
        if (projection == 1) {
            p[0] += pm;
            return;
        }
        double u = unit.getMeters();
        double x = p[0] * u;
        double y = p[1] * u;
        double lon0 = Math.toRadians(param(0, 0));
        double lon;
        double lat;
        switch (projection) {
            case 10: {
                lon = x / a + lon0;
                lat = latFromT(Math.exp(-y / a), e);
                break;
            }
            case 8: {
                double lat0 = Math.toRadians(param(1, 0));
                double k0 = param(2, 1);
                double fe = param(3, 0) * u;
                double fn = param(4, 0) * u;
                double ep2 = e2 / (1 - e2);
                double m = meridian(lat0, a, e2) + (y - fn) / k0;
                double mu = m / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
                double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
                double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                        + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                        + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                        + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
                double s = Math.sin(phi1);
                double c = Math.cos(phi1);
                double t1 = Math.tan(phi1) * Math.tan(phi1);
                double c1 = ep2 * c * c;
                double n1 = a / Math.sqrt(1 - e2 * s * s);
                double r1 = a * (1 - e2) / Math.pow(1 - e2 * s * s, 1.5);
                double d = (x - fe) / (n1 * k0);
                lat = phi1 - (n1 * Math.tan(phi1) / r1) * (d * d / 2
                        - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
                        + (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
                lon = lon0 + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
                        + (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / c;
                break;
            }
            case 3: {
                double[] k = lambert(a, e);
                double n = k[0];
                double f = k[1];
                double rho0 = k[2];
                double dx = x - param(4, 0) * u;
                double dy = rho0 - (y - param(5, 0) * u);
                double sign = Math.signum(n);
                double rho = sign * Math.sqrt(dx * dx + dy * dy);
                double theta = Math.atan2(sign * dx, sign * dy);
                lat = rho == 0 ? sign * Math.PI / 2 : latFromT(Math.pow(rho / (a * f), 1 / n), e);
                lon = theta / n + lon0;
                break;
            }
            default:
                throw new UnsupportedOperationException("projection " + projection + " is not supported");
        }
        p[0] = Math.toDegrees(lon) + pm;
        p[1] = Math.toDegrees(lat);
    }

    /** Converts Greenwich longitude and latitude in degrees into x, y of this system, in place. */
    void fromLongLat(double[] p) {
        double[] dv = datumValues();
        double a = dv[0];
        double e2 = dv[1] == 0 ? 0 : (2 - 1 / dv[1]) / dv[1];
        double e = Math.sqrt(e2);
        double pm = dv[2];
        if (projection == 1) {
            p[0] -= pm;
            applyAffine(p);
            return;
        }
        double u = unit.getMeters();
        double lon0 = Math.toRadians(param(0, 0));
        double lon = Math.toRadians(p[0] - pm);
        double lat = Math.toRadians(Math.max(-89.999999, Math.min(89.999999, p[1])));
        double x;
        double y;
        switch (projection) {
            case 10: {
                x = a * (lon - lon0);
                y = -a * Math.log(tFromLat(lat, e));
                break;
            }
            case 8: {
                double lat0 = Math.toRadians(param(1, 0));
                double k0 = param(2, 1);
                double ep2 = e2 / (1 - e2);
                double s = Math.sin(lat);
                double c = Math.cos(lat);
                double n = a / Math.sqrt(1 - e2 * s * s);
                double t = Math.tan(lat) * Math.tan(lat);
                double cc = ep2 * c * c;
                double aa = (lon - lon0) * c;
                x = param(3, 0) * u + k0 * n * (aa + (1 - t + cc) * Math.pow(aa, 3) / 6
                        + (5 - 18 * t + t * t + 72 * cc - 58 * ep2) * Math.pow(aa, 5) / 120);
                y = param(4, 0) * u + k0 * (meridian(lat, a, e2) - meridian(lat0, a, e2) + n * Math.tan(lat)
                        * (aa * aa / 2 + (5 - t + 9 * cc + 4 * cc * cc) * Math.pow(aa, 4) / 24
                        + (61 - 58 * t + t * t + 600 * cc - 330 * ep2) * Math.pow(aa, 6) / 720));
                break;
            }
            case 3: {
                double[] k = lambert(a, e);
                double rho = a * k[1] * Math.pow(tFromLat(lat, e), k[0]);
                double theta = k[0] * (lon - lon0);
                x = param(4, 0) * u + rho * Math.sin(theta);
                y = param(5, 0) * u + k[2] - rho * Math.cos(theta);
                break;
            }
            default:
                throw new UnsupportedOperationException("projection " + projection + " is not supported");
        }
        p[0] = x / u;
        p[1] = y / u;
        applyAffine(p);
    }

    /** Takes the Affine clause off x, y, in place. */
    void undoAffine(double[] p) {
        if (affine != null) {
            double x = p[0] - affine[2];
            double y = p[1] - affine[5];
            double det = affine[0] * affine[4] - affine[1] * affine[3];
            p[0] = (affine[4] * x - affine[1] * y) / det;
            p[1] = (affine[0] * y - affine[3] * x) / det;
        }
    }

    /** Applies the Affine clause to x, y, in place: x' = A x + B y + C, y' = D x + E y + F. */
    void applyAffine(double[] p) {
        if (affine != null) {
            double x = p[0];
            double y = p[1];
            p[0] = affine[0] * x + affine[1] * y + affine[2];
            p[1] = affine[3] * x + affine[4] * y + affine[5];
        }
    }

    /** Distance along the meridian from the equator to lat. */
    private static double meridian(double lat, double a, double e2) {
        double e4 = e2 * e2;
        double e6 = e4 * e2;
        return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * lat)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * lat)
                - (35 * e6 / 3072) * Math.sin(6 * lat));
    }

    private static double tFromLat(double lat, double e) {
        double es = e * Math.sin(lat);
        return Math.tan(Math.PI / 4 - lat / 2) / Math.pow((1 - es) / (1 + es), e / 2);
    }

    private static double latFromT(double t, double e) {
        double lat = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 15; i++) {
            double es = e * Math.sin(lat);
            double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), e / 2));
            if (Math.abs(next - lat) < 1e-12) {
                return next;
            }
            lat = next;
        }
        return lat;
    }

    private static double lambertM(double lat, double e) {
        double s = Math.sin(lat);
        return Math.cos(lat) / Math.sqrt(1 - e * e * s * s);
    }

    /** n, F and rho0 of the Lambert conformal conic projection. */
    private double[] lambert(double a, double e) {
        double lat0 = Math.toRadians(param(1, 0));
        double lat1 = Math.toRadians(param(2, 0));
        double lat2 = Math.toRadians(param(3, param(2, 0)));
        double m1 = lambertM(lat1, e);
        double t1 = tFromLat(lat1, e);
        double n = lat1 == lat2 ? Math.sin(lat1)
                : (Math.log(m1) - Math.log(lambertM(lat2, e))) / (Math.log(t1) - Math.log(tFromLat(lat2, e)));
        double f = m1 / (n * Math.pow(t1, n));
        return new double[] {n, f, a * f * Math.pow(tFromLat(lat0, e), n)};
    }
}

/* Stand-in for the mapping engine: makes coordinate systems from SRS names ("EPSG:4326",
 * "epsg:3857", "urn:ogc:def:crs:EPSG::32198", "CRS:84") or MapBasic clauses. It knows the EPSG
 * codes of longitude/latitude (WGS 84, NAD 83), the web map Mercator, world Mercator, UTM
 * (WGS 84 north and south, NAD 83), NAD 83 MTM, Quebec Lambert and French Lambert II extended. */
package com.zalberio.coordsys;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordSysFactory {

    private static final Pattern CODE = Pattern.compile("(\\d+)\\s*$");

    /** MapBasic clause (without Bounds) to EPSG code, the preferred code first. */
    private static Map<String, Integer> codes;

    /** The coordinate system of this SRS name or MapBasic clause, or null when it is unknown. */
    public static CoordSys createCoordSys(String srs) {
        if (srs == null) {
            return null;
        }
        String s = srs.trim();
        String lower = s.toLowerCase();
        try {
            if (lower.startsWith("coordsys") || lower.startsWith("earth") || lower.startsWith("nonearth")) {
                return CoordSys.createFromMapBasic(s);
            }
        } catch (RuntimeException e) {
            return null;
        }
        if (lower.equals("crs:84") || lower.endsWith(":crs84")) {
            return CoordSys.longLatWGS84;
        }
        Matcher m = CODE.matcher(s);
        if (!lower.contains("epsg") || !m.find()) {
            return null;
        }
        String mapBasic = mapBasic(Integer.parseInt(m.group(1)));
        return mapBasic == null ? null : CoordSys.createFromMapBasic(mapBasic);
    }

    /** The MapBasic clause of an EPSG code, or null. */
    static String mapBasic(int code) {
        String p;
        if (code == 4326) {
            p = "1, 104";
        } else if (code == 4269) {
            p = "1, 74";
        } else if (code == 3857 || code == 900913 || code == 3785 || code == 102100 || code == 102113) {
            p = "10, 157, \"m\", 0";
        } else if (code == 3395) {
            p = "10, 104, \"m\", 0";
        } else if (code > 32600 && code <= 32660) {
            p = "8, 104, \"m\", " + (6 * (code - 32600) - 183) + ", 0, 0.9996, 500000, 0";
        } else if (code > 32700 && code <= 32760) {
            p = "8, 104, \"m\", " + (6 * (code - 32700) - 183) + ", 0, 0.9996, 500000, 10000000";
        } else if (code > 26900 && code <= 26923) {
            p = "8, 74, \"m\", " + (6 * (code - 26900) - 183) + ", 0, 0.9996, 500000, 0";
        } else if (code > 32180 && code <= 32197) {
            int zone = code - 32180;
            double lon0 = zone == 1 ? -53 : zone == 2 ? -56 : -58.5 - 3 * (zone - 3);
            p = "8, 74, \"m\", " + number(lon0) + ", 0, 0.9999, 304800, 0";
        } else if (code == 32198) {
            p = "3, 74, \"m\", -68.5, 44, 60, 46, 0, 0";
        } else if (code == 27572) {
            p = "3, 1002, \"m\", 0, 46.8, 45.898918964419, 47.696014502038, 600000, 2200000";
        } else {
            return null;
        }
        return "CoordSys Earth Projection " + p;
    }

    private static String number(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }

    /** The EPSG code of a coordinate system, Bounds aside, or null when it has none. */
    static synchronized Integer epsgCode(CoordSys cs) {
        if (codes == null) {
            Map<String, Integer> map = new LinkedHashMap<String, Integer>();
            int[][] ranges = {{4326, 4326}, {4269, 4269}, {3857, 3857}, {3395, 3395}, {32601, 32660},
                {32701, 32760}, {26901, 26923}, {32181, 32198}, {27572, 27572}};
            for (int[] r : ranges) {
                for (int code = r[0]; code <= r[1]; code++) {
                    map.put(CoordSys.createFromMapBasic(mapBasic(code)).toSystemString(), code);
                }
            }
            // longitude/latitude without a datum is taken as WGS 84
            map.put(CoordSys.longLatDatumless.toSystemString(), 4326);
            codes = map;
        }
        return codes.get(cs.toSystemString());
    }
}

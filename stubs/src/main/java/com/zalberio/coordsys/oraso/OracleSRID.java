/* Stand-in for the mapping engine: the spatial reference id an Oracle database uses for a
 * coordinate system, taken as its EPSG code. */
package com.zalberio.coordsys.oraso;

import com.zalberio.coordsys.CoordSys;

public class OracleSRID {

    /** The EPSG code of the system, or 0 when it has none. */
    public static int getSRIDFromCS(CoordSys cs) {
        if (cs == null || cs.getCodeSpace() == null) {
            return 0;
        }
        return Integer.parseInt(cs.getCode());
    }

    /** True for longitude/latitude systems. */
    public static boolean isGeodetic(CoordSys cs) {
        return cs != null && cs.isLongLat();
    }
}

/* Stand-in for the mapping engine: the SRS name of a coordinate system in XML requests and
 * answers ("EPSG:4326"), and the coordinate system of such a name. */
package com.zalberio.xmlprot.csys;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;

public class CoordSysXMLCreator {

    /** "EPSG:code" when the system has an EPSG code, else its MapBasic clause. */
    public static String constructSrsName(CoordSys coordSys) {
        String codeSpace = coordSys.getCodeSpace();
        return codeSpace != null ? codeSpace + ":" + coordSys.getCode() : coordSys.toMapBasicString();
    }

    public static String getSrsName(CoordSys coordSys) {
        return constructSrsName(coordSys);
    }

    /** The coordinate system of an SRS name or MapBasic clause, or null when it is unknown. */
    public static CoordSys createCoordSys(String srsName) {
        return CoordSysFactory.createCoordSys(srsName);
    }
}

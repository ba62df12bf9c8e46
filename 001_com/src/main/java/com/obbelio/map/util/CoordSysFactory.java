/*
 * Turns SRS codes into coordinate system descriptions for display. getCoordSys converts each code
 * with the library's factory, looks up its MapBasic string in the locale's CoordSysBundle, tags
 * the wrapper with the code and returns the list sorted. srsToMapBasicString performs only the
 * conversion step.
 */
package com.obbelio.map.util;

import com.obbelio.map.om.CoordSysWrapper;
import com.zalberio.coordsys.CoordSys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CoordSysFactory {
    private static final Log log = LogFactory.getLog(CoordSysFactory.class);

    public CoordSysFactory() {
    }

    public static List getCoordSys(Collection srs, Locale locale) {

        List coordSysList = new ArrayList<CoordSysWrapper>();
        // The locale picks the bundle class, e.g. CoordSysBundle_fr for French, which loads the
        // French PRJ file.
        ResourceBundle coordSysBundle = ResourceBundle.getBundle(CoordSysBundle.class.getName(), locale);
        
        Iterator it = srs.iterator();
        while (it.hasNext()) {
            String value = (String) it.next();
            try {
                CoordSys cs = com.zalberio.coordsys.CoordSysFactory.createCoordSys(value);
                if (cs != null) {
                    // A MapBasic string missing from the bundle makes getObject throw; that code
                    // is logged in the catch below and left out of the list.
                    CoordSysWrapper csw = (CoordSysWrapper) coordSysBundle.getObject(cs.toMapBasicString());
                    csw.setSrs(value);
                    coordSysList.add(csw);
                } else {
                    log.error("CoordSys not supported by MapXtreme : " + value);
                }
            } catch (Exception e) {
                log.error("CoordSys not supported by MapXtreme : " + value, e);
            }
        }

        // Sorted by CoordSysWrapper's natural ordering, not in input order.
        Collections.sort(coordSysList);

        return coordSysList;
    }

    /**
     * From srs to mapbasic string.
     */
    public static String srsToMapBasicString(String srs) {
        // Stays empty when the library cannot build a coordinate system from the code.
        String mbs = "";

        CoordSys cs = com.zalberio.coordsys.CoordSysFactory.createCoordSys(srs);

        if (cs != null) {
            mbs = cs.toMapBasicString();
        }

        return mbs;
    }
}

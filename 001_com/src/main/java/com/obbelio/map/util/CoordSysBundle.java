/*
 * Exposes coordinate systems as a ResourceBundle, filled once at construction by parsing a
 * projection list file from the classpath. Group header lines set the current group, and each
 * quoted entry line yields a CoordSysWrapper stored under two keys. One key is the text of the
 * CoordSys's toMapBasicString; the other is the raw PRJ text prefixed with "CoordSys Earth
 * Projection ". The first entry for a key wins, and the key coordsys.order maps to the list of
 * stored keys in file order.
 */
package com.obbelio.map.util;

import com.obbelio.map.om.CoordSysWrapper;
import com.zalberio.coordsys.CoordSys;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Description: Fichier Java décrivant les projections à afficher</p>
 */
public class CoordSysBundle extends ResourceBundle {

    private static final Log log = LogFactory.getLog(CoordSysBundle.class);
    /**
     * Resolved at the root of the classpath through this class's loader.
     */
    String MAPINFO_PRJ = "mapinfow.prj";
    Hashtable COORDSYS_MAP = new Hashtable();
    public static final String COORDSYS_ORDER = "coordsys.order";

    public CoordSysBundle() {
        try {
            this.parse();
        }
        catch (Exception e) {
            // Any read or parse failure makes construction fail with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * The keys include COORDSYS_ORDER, whose value is a List rather than a CoordSysWrapper.
     */
    public Enumeration getKeys() {
        return COORDSYS_MAP.keys();
    }

    protected Object handleGetObject(String str) {
        return COORDSYS_MAP.get(str);
    }

    protected void parse() throws Exception {
        String name = "";
        String group =  "";
        String mapBasicString = "";
        String prj = "";
        LineNumberReader reader = null;
        String line = null;
        List coordSysList = new ArrayList();

        try {
            reader = new LineNumberReader(new InputStreamReader(this.
                    getResource()));

            while ( (line = reader.readLine()) != null) {


                    try {
                        // A line with two "---" markers is a group header. For "--- Group A ---"
                        // the group becomes "Group A" and applies to the entries that follow.
                        if (line.indexOf("---") != -1 &&
                            line.indexOf("---", line.indexOf("---") + 3) != -1) {
                            group = line.substring(line.indexOf("---") + 3,
                                                   line.indexOf(
                                                           "---",
                                                           line.indexOf("---") +
                                                           3)).
                                    trim();

                        }
                        else if (line.startsWith("\"")) {
                            // For the line "Alpha \ x", 1, 104 the prj becomes "1, 104", and the
                            // name is cut at the backslash to "Alpha".
                            prj = line.substring(line.indexOf("\",") + 2).
                                  trim();

                            name = line.substring(1, line.indexOf("\",")).
                                   trim();

                            if (name.indexOf("\\") != -1) {
                                name = name.substring(0, name.indexOf("\\")).
                                       trim();
                            }


                            // A PRJ that cannot be parsed throws, and the empty catch below drops
                            // that line and moves on.
                            CoordSys cs = CoordSys.createFromPRJ(prj);
                            mapBasicString = cs.toMapBasicString();

                            // On duplicates the first name and group seen are kept.
                            if (!COORDSYS_MAP.containsKey(mapBasicString)) {
                                COORDSYS_MAP.put(mapBasicString,
                                                 new CoordSysWrapper(name, group, prj,
                                        mapBasicString));
                                coordSysList.add(mapBasicString);
                            }

                            // MapInfo PRJ has also this :

                            mapBasicString = "CoordSys Earth Projection " + prj;

                            if (!COORDSYS_MAP.containsKey(mapBasicString)) {
                                COORDSYS_MAP.put(mapBasicString,
                                                 new CoordSysWrapper(name, group, prj,
                                        mapBasicString));
                                coordSysList.add(mapBasicString);
                            }

                        }
                    }
                    catch (Exception e) {
                    }
                }

            // Stored after the loop so the list holds every key added.
            COORDSYS_MAP.put(COORDSYS_ORDER, coordSysList);

        }
        catch (Exception e) {
            log.debug(CoordSysFactory.class.getName() +
                      ".generateProperties() error with : " + line);

            throw e;
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }

    }

    /**
     * Returns null when the file is missing, which makes the InputStreamReader constructor throw
     * and construction fail.
     */
    private InputStream getResource() throws Exception  {
        return CoordSysBundle.class.getClassLoader().getResourceAsStream(
                MAPINFO_PRJ);
    }

}

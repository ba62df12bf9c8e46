/*
 * Checks each theme layer in the geoset. A theme's column expressions must be plain column names
 * of its parent table and must not match a configured regex. Offending themes are reported by the
 * name of their parent layer, which is found through the geoset. verify returns null when nothing
 * is flagged, and otherwise the configured message with {0} replaced by the comma-separated names.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.ThemeLayer;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Verify that thematic mapping expressions refer to table columns only.
 *
 */
public class VerifyThematicExpression extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyThematicExpression.class);

    public String verify() {
        try {
            String tables = "";
            if (workspace.getGeoset() != null) {
                for (int i = 0; i < workspace.getGeoset().size(); i++) {
                    if (workspace.getGeoset().layerAt(i) instanceof ThemeLayer) {
                        // Errors are caught per theme, so one broken theme is logged and the
                        // others are still checked.
                        try {
                            ThemeLayer theme = (ThemeLayer) workspace.getGeoset().layerAt(i);
                            ColumnDefinition[] cds = workspace.getTable(theme.getParent().getName()).getMapInfoTable().getColumnsDefinition();
                            // This is an exact, case-sensitive set of the parent table's column
                            // names, so an expression such as Pop*2 is not in it and is flagged.
                            Set<String> cset = new HashSet<String>();
                            for (ColumnDefinition cd : cds) {
                                cset.add(cd.getName());
                            }
                            for (Enumeration e = theme.getThemeColumns(); e.hasMoreElements(); ) {
                                String column = (String) e.nextElement();
                                log.info("expression: " + column);
                                // String.matches needs the whole expression to match the regex.
                                // The parent name is added once for each failing expression, so a
                                // theme with two bad columns lists its layer twice.
                                if (column.matches(verifyConfig.getString("verifyThematicExpression.regex")) ||
                                        !(cset.contains(column))) {
                                    if (tables.length() > 0) {
                                        tables += ", ";
                                    }
                                    tables += workspace.getGeoset().findLayerByID(workspace.getGeoset().getParentLayerID(theme)).getName();
                                }
                            }
                        } catch (Exception e) {
                            log.error("Unable to verify", e);
                        }
                    }
                }
            }
            if (tables.length() > 0) {
                String message = verifyConfig.getString("verifyThematicExpression.message");
                return message.replace("{0}", tables);
            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

/*
 * Checks each theme layer in the geoset against the column definitions of its parent layer's
 * table, and names the parent layers whose theme columns look like expressions or are not real
 * columns. For every theme, the parent table's column names are gathered into a set, then each
 * theme column is tested against it. Each failing column adds the parent layer's name to a
 * comma-separated list, which fills "{0}" in the localized "verifyThematicExpression.message"
 * text. With no geoset or no failure, the result is null.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.ThemeLayer;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyThematicExpression extends
        AbstractClientVerify {
    private static Log log = LogFactory
            .getLog(VerifyThematicExpression.class);

    private static final String EX = ".*[+-*/()$].*";

    public String verify() {
        try {
            ResourceBundle verifyMSG = ResourceBundle
                    .getBundle(
                            "com.obbelio.map.publisher.client.verify.verify",
                            locale);
            String tables = "";
            if (workspace.getGeoset() != null) {
                for (int i = 0; i < workspace.getGeoset().size(); i++) {
                    if (workspace.getGeoset().layerAt(i) instanceof ThemeLayer) {
                        // An exception for one theme, such as a missing parent or table, is
                        // logged, and the loop continues with the next layer.
                        try {
                            ThemeLayer theme = (ThemeLayer) workspace
                                    .getGeoset().layerAt(i);
                            ColumnDefinition[] cds = workspace.getTable(
                                    theme.getParent().getName())
                                    .getMapInfoTable()
                                    .getColumnsDefinition();

                            Set<String> cset = new HashSet<String>();
                            for (ColumnDefinition cd: cds) {
                                cset.add(cd.getName());
                            }

                            Enumeration enu = theme.getThemeColumns();
                            while (enu.hasMoreElements()) {
                                String column = (String) enu.nextElement();
                                log.info("expression: " + column);
                                // A column fails when the whole string matches the
                                // "verifyThematicExpression.regex" pattern from verifyConfig, or
                                // when the table defines columns and none has exactly this name,
                                // compared case-sensitively. An empty definition list disables
                                // only the second test.
                                if (column.matches(
                                        verifyConfig.getString(
                                        "verifyThematicExpression.regex"))
                                        || (!cset.isEmpty() &&
                                        !cset.contains(column))) {
                                    if (tables.length() > 0) {
                                        tables += ", ";
                                    }
                                    // The parent is found through its layer ID, and a name is
                                    // added once per failing column, so a theme with two bad
                                    // columns lists its parent twice.
                                    tables += workspace.getGeoset()
                                    .findLayerByID(
                                            workspace.getGeoset()
                                            .getParentLayerID(theme))
                                            .getName();
                                }
                            }
                        } catch (Exception e) {
                            // bad data in geoset!?
                            log.error("Unable to verify", e);
                        }
                    }
                }
            }
            if (tables.length() <= 0) {
                return null;
            }

            String message = verifyMSG
                    .getString("verifyThematicExpression.message");
            return message.replace("{0}", tables);
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

package com.obbelio.map.tools.display;

import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.MapItemInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceProperties;
import com.obbelio.map.tools.MapToolInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * utilitaire de gestion des configurations d'outils contenus dans les propriétés
 * du workspace.
 */
public class ToolConfig {

    /**
     * Property keys read here are display.tool.<class>.layer.<id>[.<column>],
     * display.tool.<class>.grouplayer.<id>, display.layer.<id>.alias, .field.<column>.alias,
     * .field.<column>.order, .tooltip, display.grouplayer.<id>.alias and tool.<class>.use.
     */
    private static final Log log = LogFactory.getLog(ToolConfig.class);

    /**
     * Returns visibility for layer and tool.
     *
     * @param layerId layer id
     * @param clazz tool class
     * @param workspace workspace
     * @return "true" if tool/layer combination is visible
     */
    public static boolean isVisible(int layerId, Class clazz, Workspace workspace) {
        return isVisible(layerId + "", clazz, workspace);
    }

    /**
     * Returns visibility for layer and tool.
     *
     * @param layerId layer id
     * @param clazz tool class
     * @param workspace workspace
     * @return "true" if tool/layer combination is visible
     */

    public static boolean isVisible(String layerId, Class clazz, Workspace workspace) {
        // An id not found in the geoset is still checked against its own layer key, but without
        // group inheritance. A missing key, or any value other than exactly "false", means
        // visible.
        try {

            MapItemInterface li = workspace.getGeoset().findMapItemByID(layerId);
            if (li == null) {
                String wspKeyForLayer =
                        "display.tool."
                        + clazz.getName()
                        + ".layer."
                        + layerId;
                WorkspaceProperties props = workspace.getProperties();
                if (props.getProperty(wspKeyForLayer) != null) {
                    return !props.getProperty(wspKeyForLayer).equals("false");
                } else {
                    return true;
                }
            } else {
                return isVisible(li, clazz, workspace);
            }
        } catch (Exception ex) {
            log.error("", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns visibility for layer and tool.
     *
     * @param li Maplayer or LayerGroup
     * @param clazz tool class
     * @param workspace workspace
     * @return "true" if tool/layer combination is visible
     */
    public static boolean isVisible(MapItemInterface li, Class clazz, Workspace workspace) {
        // Visibility is inherited. An item is visible only if its own key is not "false" and every
        // enclosing group is visible, and recursion stops at a top-level item. The key uses
        // ".layer." for a LayerInterface and ".grouplayer." for anything else.
        try {
            boolean visible = false;
            String wspKeyForLayer = "display.tool."
                    + clazz.getName()
                    + ((li instanceof LayerInterface) ? ".layer." : ".grouplayer.")
                    + li.getLayerID();
            WorkspaceProperties props = workspace.getProperties();
            if (props.getProperty(wspKeyForLayer) != null) {
                visible = !props.getProperty(wspKeyForLayer).equals("false");
            } else {
                visible = true;
            }

            if (li.getLayerGroup() == null) {
                return visible;
            } else {
                return visible && isVisible(li.getLayerGroup(), clazz, workspace);
            }
        } catch (Exception ex) {
            log.error("", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns visibility for layer and tool (chained).
     *
     * @param li layer id
     * @param clazz tool classes
     * @param workspace workspace
     * @return "true" if all tool/layer combinations are visible
     */
    public static boolean isVisible(Integer li, Class[] clazz, Workspace workspace) {
        // Every class must be visible, and && stops the lookups at the first false. A null or
        // empty array is rejected.
        if ((clazz == null) || (clazz.length == 0)) {
            throw new IllegalArgumentException("at least one tool class must be specified");
        }
        boolean result = isVisible(li.intValue(), clazz[0], workspace);
        for (int i = 1; i < clazz.length; i++) {
            result = result && isVisible(li.intValue(), clazz[i], workspace);
        }

        return result;
    }

    /**
     * Returns visibility for layer, tool, and column.
     *
     * @param column column name
     * @param layerId layer id
     * @param clazz tool class
     * @param workspace workspace
     * @return "true" if tool/column combination is visible
     */
    public static boolean isVisible(String column, String layerId, Class clazz, Workspace workspace) {
        // Only the column key is consulted. Unlike layer visibility, the layer and its groups are
        // not checked.
        String wspKeyForAtt =
                "display.tool."
                + clazz.getName()
                + ".layer."
                + layerId
                + "."
                + column;
        WorkspaceProperties props = workspace.getProperties();
        if (props.getProperty(wspKeyForAtt) != null) {
            return !props.getProperty(wspKeyForAtt).equals("false");
        } else {
            return true;
        }
    }

    /**
     * Returns visibility for layer and tool (chained).
     *
     * @param column column name
     * @param layerId layer id
     * @param clazz tool classes
     * @param workspace workspace
     * @return "true" if all tool/column combinations are visible
     */
    public static boolean isVisible(String column, int layerId, Class[] clazz, Workspace workspace) {
        // Every class must be visible, and a null or empty array is rejected.
        if ((clazz == null) || (clazz.length == 0)) {
            throw new IllegalArgumentException("at least one tool class must be specified");
        }
        boolean result = isVisible(column, layerId, clazz[0], workspace);
        for (int i = 1; i < clazz.length; i++) {
            result = result && isVisible(column, layerId, clazz[i], workspace);
        }

        return result;
    }

    /**
     * Returns visibility for layer, tool, and column.
     *
     * @param column column name
     * @param layerId layer id
     * @param clazz tool class
     * @param workspace workspace
     * @return "true" if tool/column combination is visible
     */
    public static boolean isVisible(String column, int layerId, Class clazz, Workspace workspace) {
        return isVisible(column, layerId + "", clazz, workspace);

    }

    /**
     * Returns alias for column.
     *
     * @param column column name
     * @param layerId layer id
     * @param workspace workspace
     * @return alias if set, or Metadata "Attribute label" value, or null
     */
    public static String getAlias(String column,
            int layerId,
            Workspace workspace) {
        return getAlias(column, layerId + "", workspace);
    }

    /**
     * Returns alias for column.
     *
     * @param column column name
     * @param layerId layer id
     * @param workspace workspace
     * @return alias if set, or Metadata "Attribute label" value, or null
     */
    public static String getAlias(String column,
            String layerId,
            Workspace workspace) {
        // The property alias wins. Otherwise the table metadata Attribute Label is used. Non-table
        // layers give null, and any exception is logged and gives null.
        try {
            if (workspace.getProperty("display.layer." + layerId + ".field."
                    + column + ".alias") != null) {//Alias set in the workspace properties
                return workspace.getProperty("display.layer." + layerId + ".field."
                        + column + ".alias");
            } else {//Attribute label from the TableLayer metadata
                LayerInterface layerI = workspace.getGeoset().findLayerByID(layerId);
                if (!(layerI instanceof TableLayer)) {
                    return null;
                }
                TableLayer tableLayer = (TableLayer) layerI;
                return workspace.getTable(tableLayer.getName()).
                        getMetadata().
                        get("\\Entity and Attribute Information\\"
                        + column + "\\Attribute Label");
            }
        } catch (Exception e) {
            log.error(e);
            return null;
        }

    }

    /**
     * Returns alias for layer.
     *
     * @param layerId layer id
     * @param workspace workspace
     * @return alias if set, or metadata title or table description, or null
     */
    public static String getAlias(int layerId,
            Workspace workspace) {
        return getAlias(layerId + "", workspace);
    }

    /**
     * Returns alias for layerGroup.
     *
     * @param layerId layer id
     * @param workspace workspace
     * @return alias if set, or title otherwise
     */
    public static String getGroupAlias(String layerId,
            Workspace workspace
    ) {
        try {
            // The property alias wins, otherwise the group title is used. Errors are logged and
            // give null.
            LayerGroup layerGroup = workspace.getGeoset().findLayerGroupByID(layerId);
            if (workspace.getProperty("display.grouplayer." + layerId
                    + ".alias") != null) {
                return workspace.getProperty("display.grouplayer." + layerId
                        + ".alias");
            } else {
                return layerGroup.getTitle();
            }
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    /**
     * Retourne l'alias des calques
     *
     * @param layerId layer id
     * @param workspace workspace
     * @return alias if set, or metadata title or table description, or null
     */
    public static String getAlias(String layerId,
            Workspace workspace ) {

        try {
            // The alias is chosen in this order: the property alias, then the Attribute_ThemeLayer
            // property for theme layers, then the metadata title for table layers, then the table
            // description. An empty description becomes null.
            LayerInterface layerI = workspace.getGeoset().findLayerByID(layerId);
            if (workspace.getProperty("display.layer." + layerId
                    + ".alias") != null) {
                //Alias is set in the workspace properties
                return workspace.getProperty("display.layer." + layerId
                        + ".alias");
            }else if (layerI instanceof ThemeLayer) {
                return workspace.getProperty("com.obbelio.map.tools.display."+ layerId + ".Attribute_ThemeLayer");
            } else if (layerI instanceof TableLayer) {
                TableLayer tableLayer = (TableLayer) layerI;

                String s = workspace.getTable(tableLayer.getName()).
                        getMetadata().
                        get("\\Identification\\Citation\\Citation Information\\Title");
                if (s == null) {
                    s = workspace.getTable(tableLayer.getName()).getMapInfoTable().getDescription();
                }
                if (s == null || s.equals("")) {
                    s = null;
                }
                return s;

            } else {
                return null;
            }

        } catch (Exception e) {
            log.error(e);
            return null;

        }

    }

    /**
     * Returns order for column.
     *
     * @param column column name
     * @param layerId layer id
     * @param workspace workspace
     * @return order if set, or 0 by default
     */
    public static Integer getOrder(String column,
            Integer layerId,
            Workspace workspace) {
        // A missing property gives 0, the "unset" marker used by column ordering. A non-numeric
        // value throws NumberFormatException to the caller.
        return Integer.parseInt(
                workspace.getProperty("display.layer." + layerId
                + ".field."
                + column
                + ".order", "0"));
    }

    /**
     * Returns tooltip column for layer.
     *
     * @param layerId layer id
     * @param workspace workspace
     * @return tooltip column if set, or "" otherwise
     */
    public static String getTooltipColumn(String layerId,
            Workspace workspace) {
        // Gives an empty string, not null, when no tooltip column is set.
        return workspace.getProperty(
                "display.layer." + layerId
                + ".tooltip", "");
    }

    /**
     * Returns "true" if a tool configured with a ".window.editable" property
     * can edit, is visible for the specified layer and is used in the workspace.
     *
     * @param layerId layer id
     * @param workspace workspace
     * @return "true" if the layer is editable by at least one such tool
     */
    public static boolean isEditable(String layerId, Workspace workspace) throws Exception {

        // Only the key is used, never the property value. Each key ending in ".window.editable"
        // names a tool class by its prefix, so "a.b.EditTool.window.editable" gives
        // "a.b.EditTool". An unknown class throws to the caller.
        String regex = "([\\w\\.]+)\\.window\\.editable";
        Map<String, String> props = workspace.getProperties().selectProperties(regex);

        for (String key : props.keySet()) {
            Matcher m = Pattern.compile(regex).matcher(key);
            if (m.matches()) {
                MapToolInfo mapToolInfo = (MapToolInfo) Class.forName(m.group(1)).newInstance();
                if (mapToolInfo.isCanEditTool(workspace)
                        && isVisible(layerId, mapToolInfo.getClass(), workspace)
                        && isToolUsed(workspace, mapToolInfo.getClass())) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Returns "true" if the tool is enabled in the workspace properties.
     */
    public static boolean isToolUsed(Workspace workspace, Class toolClass) {
        // A missing property means the tool is not used.
        return Boolean.parseBoolean(
                workspace.getProperty("tool." + toolClass.getName()
                + ".use", "false"));
    }

    /**
     * Builds the project version from build.properties.
     */
    public static String getProjectVersion() throws IOException {
        //lecture des propriétés dans le fichier
        Properties prop = new Properties();
        try (InputStream in = ToolConfig.class.getResourceAsStream("/build.properties")) {
            prop.load(in);
        }
        String version = "";

        try {
            // The version is built as base.major[.minor]. For example, base 2, major 3 and minor 0
            // give "2.3", while minor 1 gives "2.3.1". A major of 0, or any parse failure
            // including a missing minor, gives base.version alone.
            if (Integer.parseInt(prop.getProperty("build.majorVersion")) > 0) {
                version = prop.getProperty("base.version")
                        + "." + prop.getProperty("build.majorVersion")
                        + (Integer.parseInt(prop.getProperty("build.minorVersion")) > 0 ? "." + prop.getProperty("build.minorVersion") : "");
            } else {
                version = prop.getProperty("base.version");
            }
        } catch (Exception e) {
            version = prop.getProperty("base.version");
        }
        return version;
    }
}//endOfClass

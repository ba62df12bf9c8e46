/*
 * Builds the layer display configuration table for one workspace and serves it either as JSON or
 * as attributes for a JSP. Only a logged-in caller who owns the workspace and has the Author role
 * gets past the check. For that caller the action opens a map wrapper and flattens the geoset into
 * an ordered list of rows: groups, theme rows, table layers and their columns. It then appends a
 * base layer row when one is active, fills each row's alias and per-tool settings from workspace
 * properties, and serializes the rows. The map wrapper is opened after the security check and
 * released in the finally block, so every opened wrapper is released on success, on refusal and on
 * exception.
 */
package com.obbelio.map.tools.display;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.BaseLayerFactory;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Role;
import com.obbelio.map.server.MapInstanceKey;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.MapToolInfoFinder;
import com.obbelio.map.tools.display.support.LayerConfigItem;
import com.obbelio.map.tools.display.support.LayerConfigItem.LayerConfigTypeEnum;
import com.obbelio.map.tools.display.support.LayerConfigItem.ToolInfoSetting;
import com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo;
import com.obbelio.map.tools.layerssimple.LayerControlSimpleMapToolInfo;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action whose execute method drives the private helpers in a fixed order: tool list,
 * flattened rows, base layer row, property update, JSON.
 */
public class LayerDisplayConfigAction extends Action {

    private static final Log log = LogFactory.getLog(LayerDisplayConfigAction.class);

    public LayerDisplayConfigAction() {
        super();
    }

    /**
     * The workspace comes from the "workspaceKey" parameter. When "ajaxCall" is exactly "true",
     * the result or failure is written as JSON and null is returned, so Struts forwards nowhere;
     * otherwise control forwards to the success JSP or to the fail forward.
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {

        // Declared outside the try so that the catch and finally blocks can see them;
        // mapInstanceKey stays null until a wrapper is created.
        Workspace workspace = null;
        MapInstanceKey mapInstanceKey = null;

        // Loaded before the try because the catch block needs it to build the localized failure
        // message.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("serverLang", Tools.getDefaultLocale());
        try {
            // load the workspace
            workspace = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));

            JSONArray jSONArray = new JSONArray();
            Principal caller = null;
            // The caller stays null when the session holds no "user.principal" attribute, and the
            // check below then refuses the request.
            if (request.getSession().getAttribute("user.principal") != null) {
                caller = (java.security.Principal) request.getSession().getAttribute("user.principal");
            }
            // security: only the project owner with the Author role may configure
            Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspace.getKey()));
            boolean author = Role.isUserInRole(caller, "Author");
            // A refused request always gets the fail forward, even when "ajaxCall" is "true", so
            // an AJAX client receives no JSON here.
            if (caller == null || !acl.isOwner(caller) || !author) {
                return mapping.findForward("map.tools.display.LayerDisplayConfigAction.fail");
            }
            // The key is kept in the outer variable so that the finally block can release the
            // wrapper that is fetched on the next line.
            mapInstanceKey = MapStore.createMapWrapper(workspace.getKey(), request.getSession());
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
            List<LayerConfigItem> layerConfigs = new ArrayList<LayerConfigItem>();
            // Computed once; the same array drives the per-row settings, the icon map and the JSP
            // attribute, so all three share the same tool order.
            MapToolInfo[] mapToolInfos = getMapToolInfos(workspace, (Locale) request.getSession().getAttribute("preferredLocale"));
            // on construit la liste des layerConfigs
            for (Object layerGroup : workspace.getGeoset().getLayersAndGroups()) {
                // Each top-level layer or group is flattened depth-first with no parent at level
                // 1, so list order matches the geoset tree order.
                layerConfigs.addAll(getFlattenConfig(workspace, mapWrapper, layerGroup, null, 1));
            }

            // ajout des baseLayers

            BaseLayer baseLayer = BaseLayerFactory.getActiveBaseLayer(workspace);
            // The base layer row is appended after every geoset row, at level 1 with no parent.
            // Its display text comes from the locale bundle, and its id is the base layer name
            // rather than a numeric layer id.
            if (baseLayer != null) {
                ResourceBundle ressBundle = ResourceBundle.getBundle("com.obbelio.openlayers.locale.I18n", (Locale) request.getSession().getAttribute("preferredLocale"));
                String defaultDisplayText = ressBundle.getString("basemap.displayText");
                LayerConfigItem baseLayerConfigItem = new LayerConfigItem(LayerConfigItem.LayerConfigTypeEnum.LAYER, defaultDisplayText, null, 1);
                baseLayerConfigItem.setId(baseLayer.getName());
                baseLayerConfigItem.setBaselayer(true);
                layerConfigs.add(baseLayerConfigItem);
            } // endif



            // on met à jour chaque noeud en fonction de la configuration stockée
            for (LayerConfigItem layerConfigItem : layerConfigs) {
                // Runs only after the list is complete, so the base layer row also receives an
                // alias and tool settings.
                updateFlattenConfig(workspace, layerConfigItem, mapToolInfos);
            }

            // JSON
            for (LayerConfigItem item : layerConfigs) {
                // Serialization happens after the update loop, so the JSON carries the aliases and
                // tool values read from the properties.
                jSONArray.add(item.getJson(workspace));
            }
            if ("true".equals(request.getParameter("ajaxCall"))) {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("success", true);
                jSONObject.put("message", resourceBundle.getString("error.ok"));
                jSONObject.put("result", jSONArray);
                response.setContentType("application/json");
                response.setHeader("Pragma", "no-cache");
                response.getWriter().write(jSONObject.toString());
                return null;
            }

            // attributs pour la JSP
            request.setAttribute("layerConfigs", layerConfigs);
            request.setAttribute("mapToolInfos", mapToolInfos);
            request.setAttribute("iconPathsJson", getIconPaths(mapToolInfos));
            request.setAttribute("configJSONArray", jSONArray);
            return mapping.findForward("map.tools.display.LayerDisplayConfigAction.jsp.success");

        } catch (Exception ex) {
            // On any failure an AJAX caller gets a JSON object with success false; other callers
            // get the exception wrapped in a ServletException with an empty message.
            if ("true".equals(request.getParameter("ajaxCall"))) {
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("success", false);
                jSONObject.put("error", resourceBundle.getString("error.fail"));
                response.setContentType("application/json");
                response.setHeader("Pragma", "no-cache");
                response.getWriter().write(jSONObject.toString());
                return null;
            }
            throw new ServletException("", ex);
        } finally {
            // close the mapWrapper (none is opened for a caller who is refused)
            if (mapInstanceKey != null) {
                MapStore.releaseMapWrapper(mapInstanceKey, request.getSession());
            }
        }
    }

    /**
     * The two layer-control tools collapse into the single shared ToolInfoSetting instance, which
     * is added at most once when either of them is used. Any other tool is kept only if it is used
     * in the workspace and can display layers or search attributes. When neither layer-control
     * tool is used, a LayerControlSimpleMapToolInfo instance falls through to the third branch and
     * is judged like any other tool.
     */
    private MapToolInfo[] getMapToolInfos(Workspace workspace, Locale locale) throws Exception {

        List<MapToolInfo> mapToolInfos = new ArrayList<MapToolInfo>();
        // instanciate the tools and make it unique
        MapToolInfoFinder mapToolInfoFinder = MapToolInfoFinder.getMapToolInfoFinder();
        MapToolInfo lcMapToolInfo = LayerConfigItem.ToolInfoSetting.getLcMapToolInfo();
        boolean lcMapToolInfoUsed = (ToolConfig.isToolUsed(workspace, LayerControlSimpleMapToolInfo.class)
                || ToolConfig.isToolUsed(workspace, LayersDialogMapToolInfo.class));
        for (int i = 0; i < mapToolInfoFinder.getCount(); i++) {
            // A fresh tool instance is created for each finder entry, so setLocale below touches
            // only this request's objects; the shared layer-control instance gets no locale here.
            MapToolInfo mapToolInfo = (MapToolInfo) mapToolInfoFinder.getMapToolInfo(i).newInstance();
            if (mapToolInfo.getClass() == LayerControlSimpleMapToolInfo.class && lcMapToolInfoUsed) {
                // contains relies on equals, so when both layer-control tools are used the shared
                // instance appears once, at the position of whichever is found first.
                if (mapToolInfos.contains(lcMapToolInfo) == false) {
                    mapToolInfos.add(lcMapToolInfo);
                }
            } else if (mapToolInfo.getClass() == LayersDialogMapToolInfo.class && lcMapToolInfoUsed) {
                if (mapToolInfos.contains(lcMapToolInfo) == false) {
                    mapToolInfos.add(lcMapToolInfo);
                }
            } else if ((mapToolInfo.canDisplayLayers() || mapToolInfo.canSearchAttributes())
                    && ToolConfig.isToolUsed(workspace, mapToolInfo.getClass())) {
                mapToolInfo.setLocale(locale);
                mapToolInfos.add(mapToolInfo);
            }
        }
        return mapToolInfos.toArray(new MapToolInfo[0]);
    }

    /**
     * Returns a JSON string keyed by the tool class name with dots replaced by underscores. Each
     * value holds an "icon" path whose last extension is swapped for ".png", for example
     * "img/search.gif" becomes "img/search.png"; a path with no dot, such as "icon", becomes
     * "icon.png".
     */
    private String getIconPaths(MapToolInfo[] mapToolInfos) throws Exception {
        JSONObject result = new JSONObject();
        for (MapToolInfo mapToolInfo : mapToolInfos) {

            JSONObject item = new JSONObject();
            item.put("icon", StringUtils.substringBeforeLast(mapToolInfo.getIconPath(), ".") + ".png");
            result.put(StringUtils.replace(mapToolInfo.getClass().getName(), ".", "_"), item);
        }
        return result.toString();
    }

    /**
     * Construit la liste à plat et ordonnée des éléments de la table des
     * configurations avec leur structure.
     */
    private List<LayerConfigItem> getFlattenConfig(Workspace workspace,
            MapWrapper mapWrapper, Object layer, LayerConfigItem parent, int level) throws Exception {

        List<LayerConfigItem> result = new ArrayList<LayerConfigItem>();

        // Only TableLayer and LayerGroup items produce rows; any other item yields an empty list.
        if (layer instanceof TableLayer) {
            TableLayer layerInterface = ((TableLayer) layer);

            // on ajoute une ligne des thèmes si des thèmes sont associés à cette
            // layerInterface
            for (int i = 0; i < workspace.getGeoset().size(); i++) {
                LayerInterface mapLayer = workspace.getGeoset().layerAt(i);
                if (mapLayer instanceof ThemeLayer && ((ThemeLayer) mapLayer).getParent().equals(layer)) {
                    LayerConfigTypeEnum type = LayerConfigTypeEnum.THEMATIC;
                    LayerConfigItem layerConfigItem = new LayerConfigItem(type, ((ThemeLayer) mapLayer).getName(), parent, level);
                    layerConfigItem.setId(((ThemeLayer) mapLayer).getLayerID() + "");
                    result.add(layerConfigItem);
                }
            }

            // on ajoute une ligne pour la couche elle-même

            LayerConfigTypeEnum type = LayerConfigTypeEnum.LAYER;
            LayerConfigItem layerConfigItem = new LayerConfigItem(type, ((LayerInterface) layer).getName(), parent, level);
            layerConfigItem.setId(layerInterface.getLayerID() + "");
            // Editable when some used tool with a ".window.editable" property can edit and is
            // visible for this layer id.
            layerConfigItem.setEditable(ToolConfig.isEditable(layerInterface.getLayerID() + "", workspace));
            // Computed from workspace properties alone, so every table layer row gets the same
            // tooltip flag.
            layerConfigItem.setDisplayTooltip(showTooltip(workspace));
            result.add(layerConfigItem);

            // Numbering counter for columns without a stored order; a stored order resets it.
            // Example: A has none, B has stored 5, C has none: A gets 1 and the counter becomes 2,
            // B gets 5 and the counter becomes 5, C gets 5 and the counter becomes 6.
            int order = 1;
            // on ajoute une ligne pour chaque colonne
            MapJ mapJ = mapWrapper.getMapJ();
            Layers mLayers = mapJ.getLayers();
            // The column list comes from the live MapJ layer in the opened map wrapper, matched by
            // the layer id as a string.
            Layer mLayer = mLayers.getLayer(layerInterface.getLayerID() + "");
            TableInfo tableInfo = mLayer.getTableInfo();
            // Without table info the layer row has no column rows and no tooltip column.
            if (tableInfo != null) {
                List<LayerConfigItem> colConfigItems = new ArrayList<LayerConfigItem>();
                for (int i = 0; i < tableInfo.getColumnCount(); i++) {
                    // The "MapInfo_ID" column never gets a row.
                    if (!"MapInfo_ID".equals(tableInfo.getColumnName(i))) {
                        // Column rows are children of the layer row, one level deeper.
                        LayerConfigItem columnConfigItem = new LayerConfigItem(LayerConfigTypeEnum.COLUMN, tableInfo.getColumnName(i), layerConfigItem, level + 1);

                        columnConfigItem.setId(tableInfo.getColumnName(i));
                        int tmporder = ToolConfig.getOrder(tableInfo.getColumnName(i), layerInterface.getLayerID(), workspace);
                        if (tmporder == 0) {
                            tmporder = order;
                            order++;
                        } else {
                            order = tmporder;
                        }
                        columnConfigItem.setOrder(tmporder);
                        colConfigItems.add(columnConfigItem);

                    }
                }
                // Collections.sort is stable, so columns with equal order keep their table order.
                Collections.sort(colConfigItems, new Comparator<LayerConfigItem>() {

                    public int compare(LayerConfigItem o1, LayerConfigItem o2) {
                        return o1.getOrder() - o2.getOrder();
                    }
                });
                // Sorted column rows follow directly after their layer row in the flat list.
                result.addAll(colConfigItems);
                for (LayerConfigItem temp : colConfigItems) {
                    // The layer row also keeps the column ids in sorted order.
                    layerConfigItem.getLstColumnName().add(temp.getId());
                }
                // Read from the "display.layer.<id>.tooltip" property; it is the empty string when
                // unset.
                layerConfigItem.setTooltipColumnName(ToolConfig.getTooltipColumn(layerConfigItem.getId(), workspace));

            }
        } else if (layer instanceof LayerGroup) {
            // The group row comes first, then each child is flattened recursively with this row as
            // parent at level + 1.
            LayerGroup layerGroup = (LayerGroup) layer;

            // on ajoute une ligne pour le groupe lui-même
            LayerConfigItem groupConfigItem = new LayerConfigItem(
                    LayerConfigTypeEnum.GROUP, layerGroup.getName(),
                    parent, level);
            groupConfigItem.setId(layerGroup.getLayerID() + "");
            groupConfigItem.setAlias(layerGroup.getTitle());
            result.add(groupConfigItem);

            // on ajoute ensuite les noeuds enfants
            for (Object child : layerGroup.getItems()) {
                result.addAll(getFlattenConfig(workspace, mapWrapper, child,
                        groupConfigItem, level + 1));
            }
        }
        return result;
    }

    /**
     * Lit la valeur de la configuration et la met à jour dans le noeud
     * layerConfig.
     */
    private void updateFlattenConfig(Workspace workspace,
            LayerConfigItem config, MapToolInfo[] mapToolInfos) throws Exception {
        // alias
        if (LayerConfigTypeEnum.GROUP.equals(config.getType())) {
            // Group alias is the "display.grouplayer.<id>.alias" property, or else the group's
            // title; it is null if the lookup throws.
            config.setAlias(ToolConfig.getGroupAlias(config.getId(), workspace));
        } else if (LayerConfigTypeEnum.LAYER.equals(config.getType())
                || LayerConfigTypeEnum.THEMATIC.equals(config.getType())) {
            // Layer and theme aliases come from the layer alias property, then a theme property,
            // then the table metadata title or description; otherwise null.
            config.setAlias(ToolConfig.getAlias(config.getId(), workspace));
        } else if (LayerConfigTypeEnum.COLUMN.equals(config.getType()) && !config.isThematic()) {
            // Column alias is looked up by column name under the parent layer's id; columns marked
            // thematic keep their current alias.
            config.setAlias(ToolConfig.getAlias(config.getName(), config.getParent().getId(), workspace));
        }

        // Each row gets one setting per tool in tool-array order. The value is read from the
        // setting's property, defaulting to "true" when that property is unset, only where the
        // tool applies to the row type; other settings keep the value they were constructed with.
        List<ToolInfoSetting> toolInfoSettings = new ArrayList<ToolInfoSetting>();
        for (MapToolInfo mapToolInfo : mapToolInfos) {
            ToolInfoSetting toolInfoSetting = new ToolInfoSetting(config, mapToolInfo);

            if (LayerConfigTypeEnum.GROUP.equals(config.getType())) {

                toolInfoSetting.setValue(Boolean.parseBoolean(workspace.getProperty(toolInfoSetting.getValueProperty(), "true")));
                if (toolInfoSetting.isDisplayLayers() && !toolInfoSetting.isSearchAttributes()) {
                } // endif
            } else if (LayerConfigTypeEnum.LAYER.equals(config.getType())) {
                // Rows whose id contains "BaseMap" take a stored value only for
                // LayersDialogMapToolInfo.
                if (!config.getId().contains("BaseMap") || toolInfoSetting.getMapToolInfo() instanceof LayersDialogMapToolInfo) {
                    toolInfoSetting.setValue(Boolean.parseBoolean(workspace.getProperty(toolInfoSetting.getValueProperty(), "true")));
                    if (toolInfoSetting.isDisplayLayers() && !toolInfoSetting.isSearchAttributes()) {
                    } // endif
                } // endif
            } else if (LayerConfigTypeEnum.COLUMN.equals(config.getType())) {

                // Column rows take values only for tools that display or search attributes.
                if (toolInfoSetting.isDisplayAttributes() || toolInfoSetting.isSearchAttributes()) {

                    toolInfoSetting.setValue(Boolean.parseBoolean(workspace.getProperty(toolInfoSetting.getValueProperty(), "true")));
                }
            } else if (LayerConfigTypeEnum.THEMATIC.equals(config.getType())) {
                // Theme rows take values only for tools that display themes.
                if (toolInfoSetting.isDisplayThemes()) {
                    toolInfoSetting.setValue(Boolean.parseBoolean(workspace.getProperty(toolInfoSetting.getValueProperty(), "true")));
                }
            } else {
                // Any other row type throws, which makes execute take its failure path.
                throw new UnsupportedOperationException("wrong or unsupported use case [LayerConfigTypeEnum = "
                        + config.getType() + "].");
            }


            toolInfoSettings.add(toolInfoSetting);
        }

        config.setToolInfoSettings(toolInfoSettings);
    }

    /**
     * Test si l'attribut Tooltip doit être affiché ou pas
     */
    private boolean showTooltip(Workspace workspace) {
        // True only when the info tool's "use" property and its "tooltip" property both parse as
        // true. Boolean.valueOf ignores case, so "TRUE" counts; the tooltip property is not read
        // at all when "use" is missing or false.
        boolean result = false;
        boolean isInfoShow = Boolean.valueOf(workspace.getProperty("tool.com.obbelio.map.tools.info.client.InfoMapToolInfo.use", "false"));
        boolean isTooltipShow = false;
        if (isInfoShow) {
            isTooltipShow = Boolean.valueOf(workspace.getProperty("com.obbelio.map.tools.info.client.InfoMapToolInfo.tooltip", "false"));
        }
        if (isInfoShow && isTooltipShow) {
            result = true;
        }

        return result;
    }
}

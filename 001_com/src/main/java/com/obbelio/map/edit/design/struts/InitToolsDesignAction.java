/*
 * Fills the request with everything the map tools/design page shows for one workspace, then
 * forwards to "default". It first works out the tiled-base-map error state and which base map kind
 * (tiled, KMS, Geogratis) is selected. Those flags are later overridden when a provider is
 * inactive in the project or when the KMS workspace no longer exists, so the order of these steps
 * matters. It then exposes per-provider settings for Google, OSM and Bing and the layer
 * transparency options. Finally it instantiates every registered map tool and sorts the visible
 * ones by toolbar. Exceptions are not caught here and propagate to Struts.
 */
package com.obbelio.map.edit.design.struts;

import com.obbelio.map.navigator.ToolsGroupUtil;
import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.BingLayer;
import com.obbelio.map.navigator.wsnav.GeogratisLayer;
import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.navigator.wsnav.KMSLayer;
import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.navigator.wsnav.OSMLayer;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.MapToolInfoFinder;
import com.obbelio.map.util.BingUtils;
import com.obbelio.map.util.GeogratisUtils;
import com.obbelio.map.util.GoogleUtils;
import com.obbelio.map.util.KMSUtils;
import com.obbelio.map.util.OSMUtils;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InitToolsDesignAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws Exception
    {

        String encodedWorkspaceKey = request.getParameter("workspaceKey");
        // The key is decoded once: the decoded form goes to the raster projection check, and the
        // re-encoded form to the workspace lookup.
        String workspaceKey = StringUtil.decode(encodedWorkspaceKey);
        Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
        request.setAttribute("type", workspace.getProperty("navigator.type", "classic"));
        request.setAttribute("groupTools", workspace.getProperty("groupTools", "false"));

        // Takes one of "ok", "raster" or "nonearth". Raster projections are checked first, so a
        // workspace failing both reports "raster". The value is reused below when building KMS
        // entries.
        String errorTiled = "ok";
        if(!MapUtils.verifyRasterProjections(workspaceKey))
           errorTiled = "raster";
        else if(workspace.getGeoset().getCoordSys().toLowerCase().contains("nonearth"))
           errorTiled = "nonearth";
        request.setAttribute("errorBaseMapTiledType", errorTiled);
        request.setAttribute("canAddBaseMapTiled", errorTiled.equals("ok"));

        // An unset property yields "", which matches none of the three known types.
        String sLayerType = workspace.getProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE, "");
        boolean bTiledBaseMap = sLayerType.equalsIgnoreCase(BaseLayer.BASE_LAYER_TYPE_TILED);
        boolean bKmsBaseMap = sLayerType.equalsIgnoreCase(BaseLayer.BASE_LAYER_TYPE_KMS);
        boolean bGeogratisBaseMap = sLayerType.equalsIgnoreCase(BaseLayer.BASE_LAYER_TYPE_GEOGRATIS);

        // Computed before the defaulting below, so it is true only when the workspace explicitly
        // names a known type. Example: property unset gives addBaseMap false and tiledBaseMap
        // true.
        request.setAttribute("addBaseMap", bTiledBaseMap || bKmsBaseMap || bGeogratisBaseMap);
        if (!bTiledBaseMap && !bKmsBaseMap && !bGeogratisBaseMap) //by defaut=tiled base map
           bTiledBaseMap = true;
        request.setAttribute("tiledBaseMap", bTiledBaseMap);
        request.setAttribute("kmsBaseMap", bKmsBaseMap);
        request.setAttribute("geogratisBaseMap", bGeogratisBaseMap);

        request.setAttribute("osmActive", OSMUtils.isActiveInConfig());
        request.setAttribute("bingActive", BingUtils.isActiveInConfig());
        request.setAttribute("geogratisActive", GeogratisUtils.isActiveInConfig());

        // Tiled base maps count as available when any one of OSM, Google or Bing is active in the
        // project.
        boolean bTiledEnable = OSMUtils.isActiveInProject(workspace) ||
                               GoogleUtils.isActiveInProject(workspace) ||
                               BingUtils.isActiveInProject(workspace);
        request.setAttribute("tiledEnable", bTiledEnable);
        boolean bGeogratisEnable = GeogratisUtils.isActiveInProject(workspace);
        request.setAttribute("geogratisEnable", bGeogratisEnable);
        // Overwrites the attribute set above. addBaseMap is left as it was; only the KMS branch
        // below recomputes it.
        if (!bTiledEnable) { //if tiled layer not active, remove the active option
            bTiledBaseMap = false;
            request.setAttribute("tiledBaseMap", bTiledBaseMap);
        }

        if (!bGeogratisEnable) { //if geogratis layer not active, remove the active option
            bGeogratisBaseMap = false;
            request.setAttribute("geogratisBaseMap", bGeogratisBaseMap);
        }


        GoogleLayer googleLayer = new GoogleLayer(workspace);
        request.setAttribute("googleLayer", googleLayer);
        // The "global" attribute is set to "true" when either the private or the enterprise key is
        // configured; otherwise it stays absent.
        if(Tools.getString("google.private.key")!=null)
        {
        	request.setAttribute("globalPrivateKey", Tools.getString("google.private.key"));
            request.setAttribute("global","true");
        }
        if(Tools.getString("google.enterprise.key")!=null)
        {
        	request.setAttribute("globalEnterpriseKey", Tools.getString("google.enterprise.key"));
            request.setAttribute("global","true");
        }

        // Raw workspace values, with "" when unset.
        request.setAttribute("keyType",workspace.getProperty("google.keyType",""));

        request.setAttribute("globalKeyType",workspace.getProperty("google.globalKeyType",""));
        request.setAttribute("localKeyType",workspace.getProperty("google.localKeyType",""));

        request.setAttribute("localKey",workspace.getProperty("google.localKey",""));
        request.setAttribute("localStaticKey",workspace.getProperty("google.localStaticKey",""));
        // When the workspace picks a global key type whose server-wide key is not configured,
        // keyType and globalKeyType are removed, so the page sees them as unset. The local key
        // attributes are kept.
        if(workspace.getProperty("google.keyType","").equals("global"))
        {
            if(workspace.getProperty("google.globalKeyType","").equals("public") && Tools.getString("google.public.key")==null)
            {
                request.removeAttribute("keyType");
                request.removeAttribute("globalKeyType");
            }
            if(workspace.getProperty("google.globalKeyType","").equals("private") && Tools.getString("google.private.key")==null)
            {
                request.removeAttribute("keyType");
                request.removeAttribute("globalKeyType");
            }
            if(workspace.getProperty("google.globalKeyType","").equals("enterprise") && Tools.getString("google.enterprise.key")==null)
            {
                request.removeAttribute("keyType");
                request.removeAttribute("globalKeyType");
            }
        }

        OSMLayer osmLayer = new OSMLayer(workspace);
        request.setAttribute("osmLayer", osmLayer);

        BingLayer bingLayer = new BingLayer(workspace);
        request.setAttribute("bingLayer", bingLayer);
        String bingKeyType = workspace.getProperty(BingLayer.WORKSPACE_PROPERTY_KEY_TYPE, BingLayer.WORKSPACE_PROPERTY_KEY_TYPE_DEFAULT);
        String bingKeyGlobalValue = BingUtils.getGlobalKey();
        boolean bingKeyGlobal = true;
        // With no global Bing key (null or empty), the type is forced to local whatever the
        // workspace says. bingKeyGlobalValue may still be exposed as null.
        if (bingKeyGlobalValue==null || bingKeyGlobalValue.equals("")) {
           bingKeyGlobal = false;
           bingKeyType = BingUtils.KEY_TYPE_LOCAL;
        }
        request.setAttribute("bingKeyType",bingKeyType);
        request.setAttribute("bingKeyGlobal",bingKeyGlobal);
        request.setAttribute("bingKeyGlobalValue",bingKeyGlobalValue);
        request.setAttribute("bingKeyLocalValue", workspace.getProperty(BingLayer.WORKSPACE_PROPERTY_KEY_LOCAL_VALUE, ""));

        KMSLayer kmsLayer = new KMSLayer(workspace);
        // Candidate KMS workspaces are filtered using the session, and their entries are built
        // with the tiled error state from above.
        List kmsWorkspaceList = KMSUtils.getFilteredWorkspaces(request.getSession(), workspace);
        kmsLayer.setWorkspaceList(kmsWorkspaceList);
        kmsLayer.setWorkspaceEntries(KMSUtils.getWorkspaceEntries(kmsWorkspaceList, errorTiled));
        request.setAttribute("kmsLayer", kmsLayer);
        // KMS is dropped as base map when there are no entries or the configured KMS workspace key
        // is missing from them. addBaseMap is then recomputed from the updated flags. Example:
        // type KMS with no entries gives tiled false, KMS false and Geogratis false, so addBaseMap
        // becomes false.
        if ( (!kmsLayer.isHasEntries() && bKmsBaseMap) || 
             (bKmsBaseMap && !KMSUtils.existsWorkspaceKey(kmsLayer.getWorkspaceEntries(), kmsLayer.getWorkspaceKey())) ) {
           // KMS WS does't exists, use default tiled layer
           request.setAttribute("kmsDecofigured", true);
           bKmsBaseMap = false;
           request.setAttribute("kmsBaseMap", bKmsBaseMap);
           request.setAttribute("addBaseMap", bTiledBaseMap || bKmsBaseMap || bGeogratisBaseMap);
        } else
           request.setAttribute("kmsDecofigured", false);

        GeogratisLayer geogratisLayer = new GeogratisLayer(workspace);
        request.setAttribute("geogratisLayer", geogratisLayer);

        // Translucidity is true only when the background transparency property is exactly "0"; the
        // default "false" yields false.
        String sTranslucidity=("0".equals(workspace.getProperty("com.zalberio.render.backgroundTransparency","false")))?"true":"false";
        request.setAttribute("translucidity",Boolean.valueOf(sTranslucidity));

        String sTransparent=workspace.getProperty("display.layer.transparent","true");
        // Boolean.valueOf treats anything other than "true" (ignoring case) as false.
        request.setAttribute("transparent",Boolean.valueOf(sTransparent));

        String sTransparency=workspace.getProperty("display.layer.transparency","50");
        // A non-numeric stored value makes Integer.valueOf throw NumberFormatException; the
        // default is 50.
        request.setAttribute("transparency",Integer.valueOf(sTransparency));

        List<MapToolInfoBean> infosNavigation = new ArrayList<>();
        List<MapToolInfoBean> infosTools = new ArrayList<>();
        List<MapToolInfoBean> infosOptions = new ArrayList<>();
        List<MapToolInfoBean> infos = new ArrayList<>();
        Enumeration e = MapToolInfoFinder.getMapToolInfoFinder().getMapToolInfos();
        while (e.hasMoreElements())
        {
            Class mapToolInfoClass = (Class) e.nextElement();
            // Each registered class must have an accessible no-argument constructor; a fresh
            // instance is made per request.
            MapToolInfo mapToolInfo = (MapToolInfo) mapToolInfoClass.newInstance();
            // Hidden tools are skipped entirely and appear in none of the lists.
            if (!mapToolInfo.isHide())
            {
                mapToolInfo.setLocale((Locale)request.getSession().getAttribute("preferredLocale"));
                MapToolInfoBean mapToolInfoBean = new MapToolInfoBean();
                mapToolInfoBean.setMapToolInfo(mapToolInfo);
                if(mapToolInfo.getCustomizerClass()!=null)
                {
                    mapToolInfoBean.setMapToolCustomizer((MapToolCustomizer)mapToolInfo.getCustomizerClass().newInstance());
                }
                // Tools are unused unless "tool.<path>.use" is "true".
                mapToolInfoBean.setUse(Boolean.parseBoolean(workspace.getProperty("tool." + mapToolInfo.getPath() + ".use", "false")));
                mapToolInfoBean.setGroup(ToolsGroupUtil.getToolInfoGroupId(workspace, mapToolInfo));
                // Tools without a toolbar go to the general list. A toolbar name other than the
                // three checked here leaves the tool in no list.
                if (mapToolInfo.getToolbar() == null)
                {
                    infos.add(mapToolInfoBean);
                }
                else if (mapToolInfo.getToolbar().equals("navigation"))
                {
                    infosNavigation.add(mapToolInfoBean);
                }
                else if (mapToolInfo.getToolbar().equals("tools"))
                {
                    infosTools.add(mapToolInfoBean);
                }
                else if (mapToolInfo.getToolbar().equals("options"))
                {
                    infosOptions.add(mapToolInfoBean);
                }
            }
        }
        // The array order is fixed: navigation, tools, options, then tools with no toolbar.
        request.setAttribute("infoSets", new List[] {infosNavigation, infosTools, infosOptions, infos});
        request.setAttribute("groups", ToolsGroupUtil.getGroups());


        return mapping.findForward("default");
    }

}

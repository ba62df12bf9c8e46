/*
 * Reports which base map sources a workspace has turned on, for a plain-text reply to the client.
 * The workspace is looked up from the request's key, then Google, Bing, OSM and Geogratis are
 * checked in that fixed order. Each source that is on adds one token, with "|" between tokens. The
 * body stays empty when no source is on, and no Struts forward is returned.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.navigator.wsnav.BingLayer;
import com.obbelio.map.navigator.wsnav.GeogratisLayer;
import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.navigator.wsnav.OSMLayer;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action that reports which base map types are active in a workspace.
 */
public class VerifyBaseMapAction extends Action {

    /** Logger for this class */
    private static final Log log = LogFactory.getLog(VerifyBaseMapAction.class);

    public VerifyBaseMapAction() {

    }

    /**
     * Executes this action. Writes the existing base map types, separated
     * by "|", to the response. Nothing is written if none exists.
     *
     * @exception Exception If an error occurs that needs to be reported.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The key is passed unchanged to ServerWorkspaceFactory.get, which resolves it to the
        // workspace whose properties are read below.
        String encodedWorkspaceKey = request.getParameter("workspaceKey");
        StringBuilder result = new StringBuilder();

        log.debug("workspace: " + encodedWorkspaceKey);

    	Workspace workspace = ServerWorkspaceFactory.get(encodedWorkspaceKey);
        // A missing property falls back to "false", and Boolean.valueOf gives true only for "true"
        // in any letter case, so any other value counts as off.
        boolean bGoogleLayer = Boolean.valueOf(workspace.getProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE, "false")).booleanValue();
        log.debug("Google Fond Exists: " + bGoogleLayer);
        
        // The five Google sub-properties are only read while the Google layer as a whole is
        // active, so an inactive layer adds no Google token even if its sub-types are set.
        if(bGoogleLayer) {
            boolean bGoogleLayerMap = Boolean.valueOf(workspace.getProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_MAP, "false")).booleanValue();
            boolean bGoogleLayerSatellite = Boolean.valueOf(workspace.getProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_SATELLITE, "false")).booleanValue();
            boolean bGoogleLayerHybrid = Boolean.valueOf(workspace.getProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_HYBRID, "false")).booleanValue();
            boolean bGoogleLayerTerrain = Boolean.valueOf(workspace.getProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_TERRAIN, "false")).booleanValue();

            // The four ordinary Google map types share a single token, so map plus terrain still
            // yields one "googleTypeExists".
            if (bGoogleLayerMap || bGoogleLayerSatellite || bGoogleLayerHybrid || bGoogleLayerTerrain)
                result.append("googleTypeExists");

            // Google Earth has a token of its own, separate from the four ordinary map types.
            boolean bGoogleLayerEarth = Boolean.valueOf(workspace.getProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_EARTH, "false")).booleanValue();

            if (bGoogleLayerEarth) {
                // A separator is added only when a token came before, so the reply never starts
                // with "|". For example, Google map on and two OSM types give
                // "googleTypeExists|osmTypeExists".
                if(result.length() != 0)
                    result.append("|");
                result.append("googleEarthTypeExists");
            }
        }

        // Bing and OSM count as present when their layer reports at least one type, while
        // Geogratis below uses its own active flag instead.
        if (new BingLayer(workspace).getTypeCount() > 0) {
            if(result.length() != 0)
                result.append("|");
    		result.append("bingTypeExists");
    	}

        if (new OSMLayer(workspace).getTypeCount() > 0) {
            if(result.length() != 0)
                result.append("|");
        	result.append("osmTypeExists");
        }

        if (new GeogratisLayer(workspace).isActive()) {
            if(result.length() != 0)
                result.append("|");
    	    result.append("geogratisTypeExists");
    	}
        
        // Writing is skipped for an empty result, so the client gets an empty body when no base
        // map is on.
        if(!"".equals(result.toString())) {
            PrintWriter pw = response.getWriter();
            pw.print(result.toString());
        }

        // Returning null tells Struts not to forward, because the reply has already been written
        // to the response.
        return null;
    }
}

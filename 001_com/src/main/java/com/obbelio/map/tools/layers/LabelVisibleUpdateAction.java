/*
 * Sets whether one layer's labels are drawn automatically, on both the workspace label and the
 * matching MapJ layer, from the layerID and labelVisible request parameters. It then returns a
 * script that redraws the base layer in the parent frame. Any failure during lookup or update is
 * logged, and the same redraw script is still returned.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.om.Label;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Updates the label visibility for the specified layer
 * to the state passed in with labelVisible = true | false .
 * Returns JavaScript to redraw the 
 * Map JavaScript object
 */

public class LabelVisibleUpdateAction extends MapAction {

	private static final Log log = LogFactory.getLog(LabelVisibleUpdateAction.class);
	
	
	public String process(
			ActionMapping mapping, 
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response, 
			MapWrapper mapWrapper) throws IOException, ServletException {

		StringBuffer javascript = new StringBuffer("");
		try {
			String  layer_ID        = request.getParameter("layerID");
			// Boolean.valueOf gives true only for "true" in any case, so a missing parameter or
			// "yes" gives false and hides the labels.
			boolean labelVisible	= (Boolean.valueOf(request.getParameter("labelVisible"))).booleanValue();
			LayerInterface li       = mapWrapper.getWorkspace().getGeoset().findLayerByID(layer_ID);
			MapJ mapJ 				= mapWrapper.getMapJ();
			Layers layers 			= mapJ.getLayers();
			// MapJ layers are keyed by the layer ID as a string, so ID 7 is looked up as "7".
			FeatureLayer layer 		= (FeatureLayer)layers.get(li.getLayerID() + "");
			if (li instanceof Labelable) { 
				Label l = ((Labelable)li).getLabel();
				if ( l != null)
					l.setAuto(labelVisible);		// update workspace
				if ( l != null)
					layer.setAutoLabel(labelVisible); // update MapInfo layer
			}
		}
		catch (Exception e) {
			log.error("", e);
		}
		// The redraw runs only once the parent's layersQueue is empty.
		javascript.append("if(parent.layersQueue.length==0){");
		javascript.append("parent.map.kmsBaseLayer.redraw();");
		javascript.append("}");
		return javascript.toString();
	}

	protected String getHtmlHeader() {
		// The onload handler clears the parent's layersScriptLoading flag when the response page
		// has loaded.
		return "<html>\r\n<head></head>\r\n<body onload='parent.layersScriptLoading=false'>";			
	}

	protected String getResponseContentType(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		String contentType = "text/html; charset=utf-8";
		// A Mozilla/4. agent that is not MSIE gets iso-8859-1, while "Mozilla/4.0 (compatible;
		// MSIE 6.0)" contains MSIE and stays utf-8.
		if ( userAgent != null && (userAgent.indexOf("Mozilla/4.") != -1) && (userAgent.indexOf("MSIE") == -1))
				contentType = "text/html; charset=iso-8859-1";
		return contentType;		
	}

}

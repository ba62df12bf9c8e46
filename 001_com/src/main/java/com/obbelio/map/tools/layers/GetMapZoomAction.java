package com.obbelio.map.tools.layers;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.zalberio.mapj.MapJ;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class GetMapZoomAction extends MapAction {
    private static final Log log = LogFactory.getLog(GetMapZoomAction.class);

    private MapJ mapJ = null;

    /**
     * this is the name of the special theme to issue the transparency override
     */
    public static final String TRANSPARENT_OVERRIDE_THEME = "override0986325";

    /**
     * this is the name of the special theme to issue the transparency override
     */
    public static final String TRANSPARENT_OVERRIDE_THEME_MIN = "overrideMin9876352";

    /**
     * this is the name of the special theme to issue the transparency override
     */
    public static final String TRANSPARENT_OVERRIDE_THEME_MAX = "overrideMax075423";

	public String process(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response, MapWrapper mapWrapper)
			throws IOException, ServletException {
		StringBuffer sb = new StringBuffer();
		
  		// The client receives this sentinel when the zoom cannot be read. The error is only
  		// logged.
  		double mapJZoom = -999999;
        try {
            mapJZoom = mapWrapper.getMapJ().getZoom();
        } catch (Exception e) {
            log.error("", e);
        }
		
		// An empty URL with the window name returns the existing layer control window without
		// reloading it. The win.list check skips the update while its list frame is not available.
		sb.append("var win = window.open('','layer_control');");
		sb.append("if(win.list){win.list.setZoom("+mapJZoom+");");
		sb.append("win.checkDisplayBoxes();");
		sb.append("win.checkLabelBoxes();}");
		
		return sb.toString();
    }
	
	protected String getResponseContentType(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");		
		String contentType = "text/html; charset=utf-8";
		// Internet Explorer also sends "Mozilla/4.", so the MSIE test limits the ISO-8859-1
		// charset to other Mozilla 4 browsers.
		if (userAgent != null && userAgent.indexOf("Mozilla/4.") != -1 && userAgent.indexOf("MSIE") == -1) {	//NS 4
			contentType = "text/html; charset=iso-8859-1";
        }
		return contentType;
	}




}

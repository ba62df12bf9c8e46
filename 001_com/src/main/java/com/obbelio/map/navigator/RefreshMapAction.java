package com.obbelio.map.navigator;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * This class is used to output a javascript that redraws the base layer
 * of the parent map once parent.layersQueue is empty.
 */
public class RefreshMapAction extends MapAction {
	
	public String process(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response, MapWrapper mapWrapper) 
	throws IOException, ServletException {
		
		return "if(parent.layersQueue.length==0){parent.map.kmsBaseLayer.redraw();}";
	}

	
	protected String getHtmlHeader() {
		return "<html>\r\n<head></head>\r\n<body onload='parent.layersScriptLoading=false;'>";
	}
}

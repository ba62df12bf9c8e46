/*
 * Starts editing a layer's label font. It resolves the map for mapInstanceKey, stores the label's
 * font, or a default one, in the session, and redirects to the label-style page with a return
 * action that resumes the edit. Failures after the map lookup are logged and rethrown as
 * ServletException.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ModifyLabelStyleAction extends Action implements ServerProtocolString {	
	
	private static final Log log = LogFactory.getLog(ModifyLabelStyleAction.class);	
	public ModifyLabelStyleAction() {}
		
	/**
	 * Process the request
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 * @throws ServletException
	 */
	public ActionForward execute(ActionMapping mapping,	ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		String mapInstanceKey = request.getParameter("mapInstanceKey");
		MapWrapper mapWrapper = null;
		try {
			// An UnauthorizedException is wrapped in a ServletException, so the request fails
			// before any session state changes.
			mapWrapper=MapStore.getMapWrapper(mapInstanceKey, request.getSession());
		} catch (UnauthorizedException e) {
			throw new ServletException(e);
		}
		try {
			HttpSession session = request.getSession();
			String layerID = request.getParameter("layerID");
			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			LayerInterface layerI = geoset.findLayerByID(layerID);
			// The layer must be a TableLayer with a label, or the cast or null label throws into
			// the catch below.
			Label label = ((TableLayer)layerI).getLabel();			
			Font font = label.getFont();			
			if (font==null){
				font = new Font();
				font.setDescription("Arial");
				font.setSize(9);
				font.setStyles(0);
			}			
			// The key joins the map key and the layer ID, so "m1" and "7" give "m17"; both the
			// font attribute and the resume action use it.
			String key = mapInstanceKey + layerID;
			try{ session.removeAttribute(key + "_font");}
			catch (Exception exc) {}			
			session.setAttribute(key + "_font", font);
			String path=mapping.findForward("ui/base/layers/ModifyLabelStyle.success").getPath();
			// The resume URL, which carries the original query string, is URL-encoded in utf-8 so
			// its own ? and & stay inside the single action parameter.
			path=path + "?sequenceid=" + key+
			"&action=" + URLEncoder.encode
			("/ui/base/layers/ResumeLabelStyle.do?sequenceid=" + key+
					"&"+
					request.getQueryString(), "utf-8")
			+"&target=_self"
			+"&mapInstanceKey="+mapInstanceKey;
			return new ActionForward(path, true);
		} catch (Throwable e) {
			log.error(e);
			throw new ServletException(e);
		}
	}		
}

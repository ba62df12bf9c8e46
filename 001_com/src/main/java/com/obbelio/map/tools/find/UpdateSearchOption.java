/*
 * Handles the style options form for a search option. When the posted optionType differs from the
 * one PrepareStyleSelector left in the session, it switches to the element already stored under
 * the new type. That element becomes the current searchOption and its Symbol is regenerated.
 * Otherwise it copies the rendition and zoom checkboxes onto the posted element, fills in a
 * default zoom when needed, and stores the element as both searchOption and the session entry for
 * its type. In both cases it forwards back with mapInstanceKey and optionType.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.MapBasicStyleFactoy;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.find.geocoder.AddressSearchElement;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateSearchOption extends Action {
	private final static Log  log = LogFactory.getLog(UpdateSearchOption.class);
	public ActionForward execute(ActionMapping       mapping, 
            					 ActionForm          form,
                                 HttpServletRequest  request,
                                 HttpServletResponse response) throws IOException, 
                                 								      ServletException {
		SearchElement ase = (SearchElement)form;
		String type = request.getParameter("optionType");
		String currentOptionType = (String)request.getSession().getAttribute("optionType");
		SearchElement aseOption = (SearchElement)request.getSession().getAttribute(type);
		MapWrapper mw = null;
		try {
			// A failed lookup leaves mw null. The zoom branch below then fails inside its try
			// block, and the failure is only logged.
			mw = MapStore.getMapWrapper(ase.getMapInstanceKey(), request.getSession());
		}
		catch (Exception e) {
			log.error("", e);
		}
		String enabledRendition = request.getParameter("enabledRendition");
		String zoomActive = request.getParameter("zoomActive");
		Symbol symbolTmp = (Symbol)request.getSession().getAttribute("find_" + ase.getMapInstanceKey() + "_symbol");
		// Requires the session attribute optionType set by PrepareStyleSelector. The comparison
		// ignores case.
		if (!currentOptionType.equalsIgnoreCase(type)) {
			request.getSession().setAttribute(type, aseOption);
			request.getSession().setAttribute("searchOption", aseOption);
			symbolTmp = MapBasicStyleFactoy.parse(aseOption.getRendition());
			request.getSession().setAttribute("find_" + aseOption.getMapInstanceKey() + "_symbol", symbolTmp);
		}
		else {
			// Checkbox flags follow parameter presence only, because an unchecked box sends
			// nothing.
			if (enabledRendition == null) {
				ase.setEnabledRendition(false);
			}
			else {
				ase.setEnabledRendition(true);
			}
			if (zoomActive == null) {
				ase.setZoomActive(false);
			}
			else{
				try {
					SearchElement se2 = null;
					// Any type name containing "Address" takes its defaults from the address
					// element with the argument 1. Every other type uses the advanced element with
					// 0.
					if (type.indexOf("Address") != -1) {
						se2 = FindObjectsFactory.getSearchElement(mw.getWorkspace().getKey(), new AddressSearchElement(), 1);
					}
					else {
						se2 = FindObjectsFactory.getSearchElement(mw.getWorkspace().getKey(), new AdvancedSearchElement(), 0);
					}
					// The posted zoom counts as unset when it is -1, or when it was posted as 0,
					// which setZoom turns into -1. In that case the default element's zoom is
					// used.
					if (ase.getZoom() == -1) {
						ase.setZoom(se2.getZoom());	
					}
					ase.setZoomActive(true);
				}
				catch (Exception e) {
					log.error("", e);
				}
			}
			request.getSession().setAttribute("searchOption", ase);
			request.getSession().setAttribute(type, ase);
		}
			
		String pathForward = "default";
		String path = mapping.findForward(pathForward).getPath() + "?mapInstanceKey=" + ase.getMapInstanceKey();;
		path += "&optionType=" + type;
		
		return new ActionForward(path, false);
	}
}

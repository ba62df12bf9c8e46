/*
 * Prepares the style selection page for one search option of a map instance and forwards to it. It
 * reads the SearchElement stored in the session under the optionType parameter and turns its
 * rendition into a Symbol. It leaves that Symbol, optionType and mapInstanceKey in the session,
 * where UpdateSearchOption later reads them back.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.MapBasicStyleFactoy;
import com.obbelio.map.om.Symbol;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PrepareStyleSelector extends Action {
	private final static Log  log = LogFactory.getLog(PrepareStyleSelector.class);
	public ActionForward execute(ActionMapping       mapping, 
            					 ActionForm          form,
                                 HttpServletRequest  request,
                                 HttpServletResponse response) throws IOException, 
                                 								      ServletException {
		String optionType = request.getParameter("optionType"); 
		String pathForward = "default";
		
		// Requires forwards named "default" and "action" in the mapping. For mapInstanceKey "m1"
		// and a default forward path "style", this starts as "/style.do?mapInstanceKey=m1".
		String path = "/" + mapping.findForward(pathForward).getPath()+ ".do?mapInstanceKey=" + request.getParameter("mapInstanceKey");
		   
		// For mapInstanceKey "m1" the sequence id is "find_m1" and the Symbol is stored under
		// "find_m1_symbol". UpdateSearchOption builds the same key.
		String sequenceid = "find_" + request.getParameter("mapInstanceKey");
		String symbolParam = sequenceid + "_symbol";
		
		SearchElement se = (SearchElement)request.getSession().getAttribute(optionType);
		// When there is no session element for this optionType, no Symbol is stored, but the
		// forward still happens.
		if (se != null) {
			String renditionValue = se.getRendition();
			renditionValue = URLDecoder.decode(renditionValue, "utf-8");
			
			Symbol symbol = MapBasicStyleFactoy.parse(renditionValue);
			log.debug("PrepareStyleSelector.rendition= " + renditionValue);
			
			request.getSession().setAttribute(symbolParam, symbol);
		}
		
		request.getSession().setAttribute("PrepareStyleSelector", "on");
		path +=  "&sequenceid=" + sequenceid + "&action=" + mapping.findForward("action").getPath() + "&target=iFrameForOption_" + request.getParameter("mapInstanceKey");
		request.getSession().setAttribute("optionType", optionType); 
		request.getSession().setAttribute("find_mapInstanceKey", request.getParameter("mapInstanceKey")); 
		
		// false makes Struts forward inside the server instead of redirecting the browser.
		return new ActionForward(path, false);
	}
}

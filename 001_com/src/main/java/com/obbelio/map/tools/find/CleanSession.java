/*
 * Struts action that picks the active search option from session and forwards to the default page
 * with its rendition and option type in the query string. It takes the map instance key from
 * session, removing it there, or else from the request parameter. It then reads the Symbol stored
 * under "find_<key>_symbol". The chosen SearchElement is stored under both "searchOption" and its
 * option type name.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.Symbol;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CleanSession extends Action {
	private static final Log log = LogFactory.getLog(CleanSession.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
		ActionForward af = null;
		String mapInstanceKey = (String)request.getSession().getAttribute("find_mapInstanceKey");
		if(mapInstanceKey != null) {
			request.getSession().removeAttribute("find_mapInstanceKey");
		} else {
			mapInstanceKey = request.getParameter("mapInstanceKey");
		}
		
		// Request parameters are only logged at debug level.
		Enumeration enume = request.getParameterNames();
		log.debug("enume=="+enume);
		while(enume.hasMoreElements()) {
			String parame = (String) enume.nextElement();
			String rep = request.getParameter(parame);
			log.debug("param= " + parame + " = " + rep);
		}
		
		String sequenceid = "find_"+mapInstanceKey;
		  String symbolParam = sequenceid + "_symbol";

		  // retrieve the symbol in session and save it as a Symbol object
		  Symbol symbolTmp = (Symbol)request.getSession().
		      getAttribute(symbolParam);
		String optionType = request.getParameter("optionType");
		SearchElement se = null;
		String provientdeStyleSelecteur = (String) request.getSession().getAttribute("PrepareStyleSelector");
		// With an explicit optionType and no style-selector flag, the element is used as stored.
		// Otherwise the previous option comes from session, the flag is cleared so it applies only
		// once, and the symbol's text replaces the rendition.
		if(optionType != null && provientdeStyleSelecteur == null) {
			se = (SearchElement) request.getSession().getAttribute(optionType);
		} else {
			optionType = (String) request.getSession().getAttribute("optionType");
			request.getSession().removeAttribute("PrepareStyleSelector");
			se  = (SearchElement) request.getSession().getAttribute(optionType);
			se.setRendition(symbolTmp.toString());
		}
		
		String path = mapping.findForward("default").getPath();
		
		request.getSession().setAttribute("optionType", optionType);
		request.getSession().setAttribute("searchOption", se);
		request.getSession().setAttribute( optionType , se);
		
		String lebel =  se.getRendition();
		path = path	+"?rendition="+lebel;
		path = path	+"&optionType="+optionType;
		// The false argument makes Struts forward on the server instead of sending a redirect.
		af = new ActionForward(path,false);
		return af;
	}

	public static void main(String[] args) {
	}

}

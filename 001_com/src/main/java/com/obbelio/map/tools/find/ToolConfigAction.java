/*
 * Applies the find tool configuration form. It records whether the tool is in use, then sets every
 * search element's active flag from the request and saves each element. A failed workspace lookup
 * does not stop the request. Any failure sets an error flag of "fail", otherwise "ok", and the
 * flag is appended to the redirect URL.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ToolConfigAction extends Action {
	private final static Log  log = LogFactory.getLog(ToolConfigAction.class);
	public ActionForward execute(ActionMapping       mapping, 
            					 ActionForm          form,
                                 HttpServletRequest  request,
                                 HttpServletResponse response) throws IOException, 
                                 								      ServletException {
		ToolConfig tc = (ToolConfig)form;

		String workspaceKey = tc.getWorkspaceKey();
		String error = "ok";
		Workspace wor = null;
		try {
			wor = ServerWorkspaceFactory.get(workspaceKey);
		}
		catch (Exception e) {
			error = "fail";
			log.error("", e);
		}

		/**
		 *  Update the find tool active
		 */
		FindMapToolInfo mapToolInfo = new FindMapToolInfo();
		// This step is skipped when the lookup failed, but the element loop still runs, because
		// each element looks up its own workspace in save.
		if (wor != null) {
			wor.setProperty("tool." + mapToolInfo.getClass().getName() + ".use", tc.isActive() + "");
			wor.saveProperties();
		}

		String pathForward = "default";
		String path = mapping.findForward(pathForward).getPath() + "?workspaceKey=" + workspaceKey;
		
		SearchElementList sel = null;
		try {
			sel = tc.getSearchElementList();
			Iterator iterator = sel.iterator();
			SearchElement se = null;
			while (iterator.hasNext()) {
				se = (SearchElement)iterator.next();
				// An element is active only when a parameter named after its search type plus
				// "_active" is present, for example "Address_active" for type "Address". The
				// parameter's value is not read, so an unchecked box that sends nothing turns the
				// element off.
				if (request.getParameter(se.getSearchType() + "_active") != null) {
					se.setSearchElementActive(true);
				}
				else {
					se.setSearchElementActive(false);
				}
				se.save();
			}
		
			// Reached only when every element has saved. A failure partway through leaves earlier
			// elements saved and later ones unchanged.
			request.removeAttribute("toolConfig");
		}
		catch (Exception e) {
			error = "fail";
			log.error(e);
		}
		path += "&error=" + error;
		return new ActionForward(path, true);
	}
	
	public static void main(String[] args) {
		// Keeps the text between the first "(" and the first ")", so this sample prints only the
		// comma-separated values inside the parentheses.
		String rendition ="Symbol (41,16711680,6, \"MapInfo Cartographic\",0,0) ";
		int firstIndex = rendition.indexOf("(");
		int lastIndex = rendition.indexOf(")");

		rendition = rendition.substring(firstIndex + 1, lastIndex);
		
		System.err.println("rendition=" + rendition);
	}
	
}

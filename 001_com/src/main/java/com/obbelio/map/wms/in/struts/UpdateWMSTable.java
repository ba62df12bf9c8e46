/*
 * Struts action that only casts its form to WMSTableForm and returns null, so Struts forwards
 * nowhere afterwards; no table data is read or changed.
 */
package com.obbelio.map.wms.in.struts;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateWMSTable extends Action {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
		WMSTableForm wmsForm = (WMSTableForm)form;
		
		return null;
	}

}

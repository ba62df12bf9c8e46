/*
 * Holds the uploaded update package for UpdateKMSAction, which checks its file name and passes it
 * to ProcessActualizationFile.
 */
package com.obbelio.map.system.maintenance.struts;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * This Form has the file that contain the update information.
 * 
 */
public class UpdateKMSForm extends ActionForm{

	private FormFile updateFile;
	
	/**
	 * Returning null tells Struts there are no validation errors, leaving every check to the
	 * action.
	 */
	public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {
		return null;
	}

	public FormFile getUpdateFile() {
		return updateFile;
	}

	public void setUpdateFile(FormFile updateFile) {
		this.updateFile = updateFile;
	}

}

/*
 * Holds the three values the rename action reads: the new document name, the document id and the
 * workspace key, filled by Struts through the setters.
 */
package com.obbelio.map.edit.attachments;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Documents name change form
 */
public class AttachmentsForm extends ActionForm{
    private String newDocumentName = null;
    private String workspaceKey=null;
    private int documentId = -1;

	/**
	 * Left empty, so the defaults (null, null, -1) hold only for a fresh instance.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// Returning null means no validation errors, so an empty name reaches the action, which
		// reports it as fail.
		return null;
	}

    public void setDocument_ID(int documentId) {
    	this.documentId=documentId;
    }
    public int getDocument_ID(){
    	return this.documentId;
    }
	public void setWorkspaceKey(String workspaceKey) {
		 this.workspaceKey=workspaceKey;
	}
	
	public String getWorkspaceKey() {
		return this.workspaceKey;
	}

	public void setNewDocumentName(String newDocumentName){
		this.newDocumentName=newDocumentName;
	}
	
	public String getNewDocumentName(){
		return newDocumentName;
	}

}

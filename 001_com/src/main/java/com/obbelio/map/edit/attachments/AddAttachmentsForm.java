/*
 * Struts form bean that carries the attachment request into AddAttachmentsAction. The action
 * compares actionToPerform with "new" or "update" and documentType with "url" or "doc". It reads
 * the upload, link, name and document id directly from this bean. String fields start as "" so
 * getters return "" rather than null before population, while choosedFile starts null.
 */
package com.obbelio.map.edit.attachments;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * Form used to add a document to the database
 */
public class AddAttachmentsForm extends ActionForm {
    private static Log log = LogFactory.getLog(AddAttachmentsForm.class);

    private String actionToPerform = "";
    private String workspaceKey = "";
    private String name = "";
    private String documentType = "";
    private FormFile choosedFile = null;
    private String urlLink = "";
    private String documentId = "";

    /**
     * Clears nothing, so a value missing from a request keeps whatever the bean already held.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }

    /**
     * Returning null tells Struts there are no errors, so every submission reaches the action
     * unchecked.
     */
    public ActionErrors validate(ActionMapping mapping,
        HttpServletRequest request) {
            return null;
    }

    public void setActionToPerform(String actionToPerform) {
        this.actionToPerform = actionToPerform;
    }

    public String getActionToPerform() {
        return this.actionToPerform;
    }

    public void setWorkspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
    }

    public String getWorkspaceKey() {
       return this.workspaceKey;
    }

    public void setName(String name) {
        try{
            this.name = name;
        }catch(Exception e){
            log.error("",e);
        }
    }
    public String getName() {
        return name;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    public String getDocumentType() {
        return this.documentType;
    }

    /**
     * The action reads this only when documentType is "doc".
     */
    public void setChoosedFile(FormFile choosedFile) {
        this.choosedFile = choosedFile;
    }

    public FormFile getChoosedFile() {
        return this.choosedFile;
    }

    public void setUrlLink(String urlLink) {
        this.urlLink = urlLink;
    }

    public String getUrlLink() {
        return this.urlLink;
    }

    /**
     * JavaBeans naming makes the bound request property "documentID", with a capital ID, not the
     * field name.
     */
    public void setDocumentID(String documentId) {
        this.documentId = documentId;
    }

    /**
     * The action treats "" as no id given; a non-empty value must parse as an integer.
     */
    public String getDocumentID() {
        return this.documentId;
    }


}

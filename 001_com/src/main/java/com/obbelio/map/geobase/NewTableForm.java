/*
 * Holds the new-table wizard's query, access type, target file name and chosen table between the
 * JSP and NewTableAction; validate rejects an empty query or file name before the action runs.
 */
package com.obbelio.map.geobase;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Cette classe contient le java Bean du formulaire pour encoder une nouvelle table. Elles valide le si le formulaire
 * a ete envoye vide au controleur
 *
 *
 */
public class NewTableForm extends ActionForm {


    private String query;

    private String dbAccessType;

    private String newMapInfoFileName;

	private String dbTableNameList ;

    /**
     * Leaves every field as it is, so a reused bean keeps earlier values for any field the request
     * does not set.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {

    }

    /**
     * Checks only query and newMapInfoFileName; access type and table are checked in
     * NewTableAction. An empty query with file name "roads" yields two messages, and both fields
     * empty yield three.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {

        ActionErrors errors = new ActionErrors();
        if (query == null || query.length() < 1) {
            errors.add("query",
                       new ActionMessage("error.com.obbelio.map.geobase.newTableForm.query"));
        }
        if (newMapInfoFileName == null || newMapInfoFileName.length() < 1) {
            errors.add("newMapInfoFileName",
                       new ActionMessage("error.com.obbelio.map.geobase.newTableForm.newMapinfoFileName"));
        }
        // The general empty-field message is added only when at least one field error exists, so a
        // valid form returns an empty collection and Struts goes on to the action.
        if (!errors.isEmpty()) {
            errors.add("formEmptyFieldErrorMessage",
                       new ActionMessage(
                       "error.com.obbelio.formEmptyFieldErrorMessage"));
        }

        return errors;
    }

    public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }
        public String getDbAccessType() {
            return dbAccessType;
        }

        public void setDbAccessType(String dbAccessType) {
            this.dbAccessType = dbAccessType;
        }

        public String getNewMapInfoFileName() {
            return newMapInfoFileName;
        }

        public void setNewMapInfoFileName(String newMapinfoFileName) {
            this.newMapInfoFileName = newMapinfoFileName;
        }

		public String getDbTableNameList(){
			return dbTableNameList ;
		}

		public void setDbTableNameList(String dbTableNameList){
			this.dbTableNameList = dbTableNameList ;
		}
 }

package com.obbelio.map.geobase;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class DefineRenditionForm extends ActionForm
{
  private String definitionMode;
  private String renditionType;
  private String renditionColumn;
  private String manualDefinition;
  private String selectedDefinition;

  /**
   * Reset the rendition type.
   *
   * @param mapping The mapping used to select this instance.
   * @param request The servlet request we are processing.
   */
  public void reset(ActionMapping mapping, HttpServletRequest request)
  {
      renditionType   = null;
  }

  /**
   * Validate the properties that have been set from this HTTP request,
   * and return an <code>ActionErrors</code> object that encapsulates any
   * validation errors that have been found. If no errors are found, the
   * returned <code>ActionErrors</code> object has no recorded error messages.
   *
   * @param mapping The mapping used to select this instance.
   * @param request The servlet request we are processing.
   */
  public ActionErrors validate(ActionMapping mapping,
                               HttpServletRequest request) {
      ActionErrors errors = new ActionErrors();

      boolean emptyForm = false ;

      int mode = 0;
      try {
          mode = new Integer(definitionMode).intValue();
      } catch (NumberFormatException e) {
          emptyForm = true;
      }
      switch (mode) {
        case 1: // manual definition
        {
          if ((manualDefinition != null && manualDefinition.length()<1)  || manualDefinition == null) {
              emptyForm = true;
              errors.add("manualDefinition",
                  new ActionMessage("error.com.obbelio.map.geobase.defineRenditionForm.manualDefinition"));
          }
          break;
        }
      }

      if (emptyForm) {
            errors.add("formEmptyFieldErrorMessage",   new ActionMessage("error.com.obbelio.formEmptyFieldErrorMessage"));
      }

      return errors;

  }

  public String getDefinitionMode() {
      return this.definitionMode;
  }

  public void setDefinitionMode(String definitionMode) {
      this.definitionMode = definitionMode;
  }

  public String getRenditionColumn() {
      return this.renditionColumn;
  }

  public void setRenditionColumn(String renditionColumn) {
      this.renditionColumn = renditionColumn;
  }

  public String getManualDefinition() {
      return this.manualDefinition;
  }

  public void setManualDefinition(String manualDefinition) {
      this.manualDefinition = manualDefinition;
  }

  public String getSelectedDefinition() {
      return this.selectedDefinition;
  }

  public void setSelectedDefinition(String selectedDefinition) {
      this.selectedDefinition = selectedDefinition;
  }

  public String getRenditionType() {
      return this.renditionType;
  }

  public void setRenditionType(String renditionType) {
      this.renditionType = renditionType;
  }
}

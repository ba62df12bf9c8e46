/*
 * Struts action that renders the metadata held in a session container in a chosen output format.
 * It reads metadataKey and format from a dynamic form and publishes the container's ordered
 * key/value pairs as the metadataCollection request attribute. It then forwards to the mapping
 * forward named by format. Errors are logged and rethrown as ServletException.
 */
package com.obbelio.map.metadata.struts;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class OutputMetadataAction extends Action {
  private static Log log = LogFactory.getLog(OutputMetadataAction.class);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ServletException {
    try {
      DynaActionForm dynForm = (DynaActionForm)form;
      String metadataKey = (String)dynForm.get("metadataKey");
      // The format value is used as the forward name, so each format needs a forward of that name
      // in the mapping.
      String format = (String)dynForm.get("format"); 
      String schema = (String)dynForm.get("schema");
      MetadataContainer metadataContainer = (MetadataContainer)request.getSession().getAttribute(metadataKey);
      // A missing session entry gives a null container, which ends in the catch block below.
      request.setAttribute("metadataCollection", metadataContainer.getMetadata().getOrderedKeyValuePairs());
      return mapping.findForward(format);  
    } catch(Exception e) {
      log.error("", e);
      throw new ServletException(e);
    }
  }
}

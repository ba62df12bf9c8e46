/*
 * Struts action that prepares the metadata page. It finds the MetadataContainer stored in the
 * session under the metadataKey parameter and discards any unsaved edits in it. It then forwards
 * to the default view with empty schema arrays. Any failure, including a missing container,
 * becomes a ServletException.
 */
package com.obbelio.map.metadata.struts;

import java.text.MessageFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DisplayMetadataAction  extends Action {
  private static Log log = LogFactory.getLog(DisplayMetadataAction.class);

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
      throws ServletException {
    String metadataKey = request.getParameter("metadataKey");
    log.info("metadataKey=" + metadataKey);
    try {
      // The container must already be in the session under this key; an unknown key yields null
      // and the reset call below throws.
      MetadataContainer metadataContainer = (MetadataContainer)request.getSession().getAttribute(metadataKey);
      log.info("metadataContainer=" + metadataContainer);
      metadataContainer.reset();
      
      // Both schema attributes are empty arrays, so the view receives no schema entries.
      request.setAttribute("schemaLabels", new String[]{});
      request.setAttribute("schemaValues", new String[]{});
      
      return mapping.findForward("default");
    } catch(Exception e) {
      throw new ServletException(e);
    }
  }
  
  /**
   * Standalone entry point that only formats and logs one debug message, then exits; the doubled
   * quote is MessageFormat's escape for a literal apostrophe.
   */
  public static void main(String args[]) throws Exception {
    Object nom = "gaston";
    log.debug(MessageFormat.format("je m''appelle {0} le tout puissant...", nom));
    System.exit(0);
  }
  
  
}

package com.obbelio.map.edit;

import com.obbelio.map.util.CoordSysPropertiesBuilder;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action that prepares the projection category list for the new project page.
 */
public class NewProjectDisplay extends Action {
  private static Log log = LogFactory.getLog(NewProjectDisplay.class);

  /**
     * Puts the projection category list into the request and forwards to the success page.
     * 
     * @param mapping
     * @param actionForm
     * @param request
     * @param response
     * @return <CODE>ActionForward</CODE>
     * @exception IOException
     */
  
  public ActionForward execute(ActionMapping mapping, 
                                   ActionForm actionForm, 
                                   HttpServletRequest request, 
                                   HttpServletResponse response) throws IOException {

      CoordSysPropertiesBuilder coordSysPropertiesBuilder = new CoordSysPropertiesBuilder();
     
	  // Get the locale to support any label from the projection property strings.
	  Locale preferdLocale = (Locale) (request.getSession().getAttribute("preferredLocale"));	
	  
      // Category labels follow the session's preferredLocale, and the fixed string is passed to
      // the builder unchanged.
      CoordSysPropertiesBuilder.ProjectionInfos projectionInfos = 
    		  coordSysPropertiesBuilder.getProjectionCategoryList(preferdLocale,"10, 157, 7, 0");

      // Set the projection infos in the request object
      // so that the JSPs can access them
      
      request.setAttribute("projectionInfos", projectionInfos);
      
      // The success path is wrapped in a non-redirect forward. A redirect would start a new
      // request and lose the projectionInfos attribute set above.
      String path = mapping.findForward("/NewProjectDisplay.success").getPath();
      
      return new ActionForward(path,false);
      
  }  
  
}

/*
 * Handles a step of the address search wizard. When finnish is "true", it saves the UI form and
 * the search held in the session under searchElement, removes that attribute and redirects to the
 * finnish forward; otherwise it redirects to default. In both cases it stores the current search
 * under selectZoom, taken from the session or loaded through FindObjectsFactory, and stores the
 * form under the mapping's name.
 */
package com.obbelio.map.tools.find.geocoder;

import com.obbelio.map.tools.find.AdvancedSearchElement;
import com.obbelio.map.tools.find.FindObjectsFactory;
import com.obbelio.map.tools.find.SearchElement;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddressUIAction extends Action {
  private static final Log log = LogFactory.getLog(AddressUIAction.class);
  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response) throws IOException,
      ServletException {
    
    AddressSearchUI asu = (AddressSearchUI)form;
    
    String finnish = request.getParameter("finnish");
    
    String pathForward = "default";
    
    // Once this branch removes searchElement, the lookup below finds null and reloads the saved
    // search from the factory.
    if("true".equals(finnish)){
      asu.save();  
      // the search as the wizard's earlier step left it (its research set chosen)
      SearchElement chosen = (SearchElement)request.getSession().getAttribute("searchElement");
      if(chosen != null)
        chosen.save();
      request.getSession().removeAttribute("searchElement");
      pathForward = "finnish";
    }
    
     
    
    String path = mapping.findForward(pathForward).getPath() + "?workspaceKey=" + asu.getWorkspaceKey()+"";
    
    String searchElementID = "&searchElementID=" + request.getParameter("searchElementID");
    
    path+=searchElementID;
    // searchElementID must parse as an integer, and it is parsed outside the try, so a bad value
    // propagates. Zero selects an advanced search template; any other value selects an address
    // search.
    int id = (new Integer(request.getParameter("searchElementID"))).intValue();
    SearchElement se;
    
    if(id == 0){
      se = new AdvancedSearchElement();
      }else{
        se = new AddressSearchElement();
      }
    
    try{
      // the search as the wizard's earlier step left it (its research set chosen), else as saved
      SearchElement ase = (SearchElement)request.getSession().getAttribute("searchElement");
      if(ase == null)
        ase = FindObjectsFactory.getSearchElement(asu.getWorkspaceKey(), se, id);
      
      request.getSession().setAttribute("selectZoom", ase);
      request.getSession().setAttribute(mapping.getName(), asu);
    }catch(Exception e){
      log.error("",e);
    }
   
    
    return new ActionForward(path,true);
  }
}

package com.obbelio.map.wms.in.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.WMSTableServer;
import com.obbelio.map.security.Role;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Create a table from a WMS server.
 */
public class SaveWMSTable extends Action {

  /**
   * Create and save the table to the file system.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {
    
    String root = request.getParameter("root");
    String folder = "";
    if (request.getParameter("folder") != null) {
      folder = request.getParameter("folder");
    }

    //get the user's roles in the session and logged in user's name
    Principal caller =
      (Principal) request.getSession().getAttribute("user.principal");
    boolean author = Role.isUserInRole(caller, "Author");

    ActionErrors errors = new ActionErrors();
    ActionForward forward = mapping.findForward("success");
    boolean error_op = false;
    String error = "ok";
    String tableName = null;
    if (!author) {
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
        "error.wms.in.save.table.role"));
    }
    else {
      try {
        // Get the form and the table
        WMSTableForm wmsTableForm = (WMSTableForm)
          request.getSession().getAttribute("addWMSTable");
        WMSTableServer table = wmsTableForm.getTable();
        String fileName = wmsTableForm.getFileName();
    
        // set the table file path
        String parent = RootReference.getAbsolutePath(root, folder);
        tableName = parent + File.separator + fileName;
    
        // check for existing table
        File testFile = new File(parent, fileName + ".TAB");
        if ((!wmsTableForm.isEditable()) && testFile.exists()) {
          errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
            "error.save.existing.table"));
        }
        else {
          // write the table to disk
          table.setFile(parent, fileName);
          table.write();
          table.writeXMLFile();
          //set the form in the session to nothing as the same object is
          // used for editing
          request.getSession().removeAttribute("addWMSTable");
        }
      }
      catch (Exception e) {
        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
          "error.wms.in.save.table"));
      }
    }

    // check for errors; send error messages.
    if (errors.size() > 0) {
      request.getSession().setAttribute(Globals.ERROR_KEY, errors);
      forward = mapping.findForward("error");
      error_op = true;
      error = "fail";
    }
    logOperation(caller, error_op, tableName);

    //Get the locale to return to filebrowser.
    Locale locale =
      (Locale) request.getSession().getAttribute("preferredLocale");
    String loc = locale.toString();
    String path = forward.getPath();
    path +=
      "?root=" + URLEncoder.encode(root, "utf-8") + "&folder=" +
        URLEncoder.encode(folder, "utf-8") + "&locale=" + loc +
        "&error=" + error;
    return new ActionForward(null, path, forward.getRedirect(), forward
        .getContextRelative());
  }

  private void logOperation(Principal principal, boolean error, String table) {
    /** Map contains metadata **/
    Map map = new HashMap();
    if (table != null) {
      map.put("table", table);
    }
    OperationLogger ol = new OperationLogger();
    ol.log("SaveWMSTable ", principal, (error) ? "no" : "yes", map);
  }
}

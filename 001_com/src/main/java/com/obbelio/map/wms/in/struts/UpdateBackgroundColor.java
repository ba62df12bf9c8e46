/*
 * Redirects back to the default page, putting the requested background color and the
 * set-background-color UI action in the query string.
 */
package com.obbelio.map.wms.in.struts;

import com.obbelio.map.wms.in.WMSString;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateBackgroundColor extends Action {

  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {

    String color = request.getParameter("color");
    // the color must be a number
    Integer.parseInt(color);

    // retrieve the forward and redisplay with the new background color
    String path = mapping.findForward("default").getPath();
    // The raw text is appended only after parseInt has accepted it, so a missing or non-numeric
    // color throws NumberFormatException before any redirect. For example, 255 gives
    // ?backgroundColor=255&uiAction=….
    path +=
      "?backgroundColor=" + color + "&uiAction=" +
        WMSString.UI_ACTION_SET_BGCOLOR;
    // true requests a redirect rather than a server-side forward.
    return new ActionForward(path, true);
  }
}

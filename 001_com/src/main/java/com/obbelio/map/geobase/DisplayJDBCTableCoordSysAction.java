/*
 * Struts action that prepares the projection choice list for a database table. It reads the
 * connection properties that LoadMetaDataMIConnectionInfoAction put in the session under
 * "dBconnectionProperties" and removes any leading "Earth Projection" from the stored coordSys.
 * CoordSysPropertiesBuilder then builds the projection categories for the user's preferred locale,
 * and these go into the "projectionInfos" request attribute. The request is then forwarded to the
 * success page.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.util.CoordSysPropertiesBuilder;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * projection of a table
 */
public class DisplayJDBCTableCoordSysAction extends Action {
    private static final String QUOTE = "\"";
    private static final String NO_QUOTE = "";
  private static Log log =  LogFactory.getLog(DisplayJDBCTableCoordSysAction.class);

  private String sqlQuery = "";

  /**
   * flag for view
   */
  private boolean noRenditionColumn = false;

  /**
   * Precondition : session attribute "dBconnectionProperties" must be filled
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
    throws IOException, ServletException {

    log.info("start of com.obbelio.map.geobase.DisplayCoordSysAction");

    ResourceBundle resourceBundle = ResourceBundle.getBundle("com.obbelio.map.geobase.LocalString" ,
            (Locale)request.getSession().getAttribute("preferredLocale"));

    String currentFolder = null;
    String root = null;

    // Without this session attribute the next property read throws NullPointerException, so the
    // action only works after the metadata load has run in the same session.
    java.util.Properties dBconnectionProperties = (java.util.Properties) request.getSession().getAttribute("dBconnectionProperties");

    currentFolder = dBconnectionProperties.getProperty ("folder");
    // A missing folder or root becomes an empty string; otherwise it is URL-decoded as UTF-8, so
    // "a%20b" becomes "a b".
    if (currentFolder == null)
      currentFolder = "";
    else
      currentFolder =  java.net.URLDecoder.decode(currentFolder, "utf-8");


    root = dBconnectionProperties.getProperty ("root");
    if (root == null)
      root = "";
    else
      root =  java.net.URLDecoder.decode(root, "utf-8");

    // first, the sql (before!)
    dBconnectionProperties.getProperty("sql");


      String coordSys = null;
    if (dBconnectionProperties.getProperty ("coordSys") != null) {
      coordSys = dBconnectionProperties.getProperty("coordSys");
    }

      // Only a leading "Earth Projection" is removed and the rest trimmed, so "Earth Projection
      // <params>" becomes "<params>"; other values and null pass through unchanged.
      if ((coordSys != null) && coordSys.startsWith("Earth Projection")) {
          coordSys = coordSys.substring("Earth Projection".length()).trim();
      }

    CoordSysPropertiesBuilder coordSysPropertiesBuilder = new CoordSysPropertiesBuilder();
    java.util.Locale locale = (java.util.Locale) request.getSession().getAttribute("preferredLocale");
    // The builder receives the stripped coordSys, which may be null, and the session locale.
    CoordSysPropertiesBuilder.ProjectionInfos projectionInfos = coordSysPropertiesBuilder.getProjectionCategoryList(locale, coordSys);
    request.setAttribute("projectionInfos", projectionInfos);


    log.info("end of com.obbelio.map.geobase.DisplayCoordSysAction");

    // The forward is not a redirect, so the "projectionInfos" request attribute is still there
    // when the success page renders.
    String path = mapping.findForward ("/map.geobase.DisplayCoordSys.success").getPath();
    return new ActionForward(path, false);
  }
}

/*
 * Prepares the map-marker research-set editor. It picks a MapMarkerServer from the request, either
 * loaded from an existing research-set file or chosen among the defined geocoder servers. It wraps
 * that server in a MapMarkerForm, which also carries the session's preferred locale and a
 * label/value list of every defined server name, and stores the form in the session under
 * "mapMarkerForm". On any failure the session form is removed and the error is rethrown, so a form
 * from an earlier request is not left behind. Control then goes to the mapping's "default"
 * forward.
 */
package com.obbelio.map.geobase.geocoder.struts;

import com.obbelio.jsptags.SetBaseHREFTag;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.server.geocoder.GeocoderServerFactory;
import com.obbelio.map.server.geocoder.MapMarkerServer;
import com.obbelio.map.server.geocoder.struts.MapMarkerForm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.util.LabelValueBean;

public class InitMapMarkerResearchSet extends Action 
{
  private static final Log log = LogFactory.getLog( InitMapMarkerResearchSet.class );

  public InitMapMarkerResearchSet()
  {
    super();
  }

  public ActionForward execute(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response)
    throws
      java.io.IOException,
      ServletException
  {

    ActionForward forward = null;
    
    String root       = request.getParameter( "root" );
    request.getParameter( "folder" );
    String params     = request.getParameter( "params" );
    String uiAction   = request.getParameter( "uiAction" );

    try
    {
      MapMarkerServer mms = null;
      List mmsList = GeocoderServerFactory.findAllServer();
      // A missing uiAction counts as a new set; any value other than "new" opens the file that
      // root and params resolve to.
      if ((uiAction != null) && 
          (!uiAction.equals( "new" )))
      {
        //open an existing research set
        File file = new File(RootReference.getAbsolutePath( root, params ));
        mms = new MapMarkerServer( file );
      }
      else
      {
        //new research set
        String serverName = request.getParameter( "serverName" );
        // An explicit serverName wins; otherwise the first defined server is used, and a default
        // one is created only when no server is defined.
        if (serverName != null)
        {
          mms = (MapMarkerServer)GeocoderServerFactory.findServerByName( serverName );
        }
        else
        {
          if (mmsList.size() > 0)
          {
            mms = (MapMarkerServer)mmsList.get( 0 );
          }
          else
          {
            //to create a new instance
            mms = (MapMarkerServer)GeocoderServerFactory.createDefault( "MapMarker" );
            // The default server's URL is treated as relative and prefixed with the request's base
            // HREF, e.g. base B and URL mm give B/mm.
            mms.setServerURL( SetBaseHREFTag.getBaseHREF( request ) + "/" + mms.getServerURL() );
          }
        }
      }

      MapMarkerForm mmForm = new MapMarkerForm();
      mmForm.setMapMarkerServer( mms );
      Locale locale = (Locale)request.getSession().getAttribute( "preferredLocale" );
      mmForm.setLocale( locale );
      mmForm.setAllDefinedServerList( buildServerNameList( mmsList ) );
      request.getSession().setAttribute( "mapMarkerForm", mmForm );
    }
    catch(Exception ex)
    {
      log.error( ex );
      request.getSession().removeAttribute( "mapMarkerForm" );
      throw new ServletException( ex );
    }

    //forward
    forward = mapping.findForward( "default" );
    String path = "";
    String actionPath = forward.getPath();
    path += actionPath;
    // Rebuilds the forward without a name, keeping the configured path, redirect flag and
    // context-relative flag.
    return new ActionForward( null,
                                     path, 
                                     forward.getRedirect(),
                                     forward.getContextRelative()
                                   );
  }

  /**
   * Keeps the list order and uses each server name as both label and value; an empty list yields
   * an empty collection.
   */
  private Collection buildServerNameList( List mmsList )
    throws Exception
  {
    List serverNames = new ArrayList();
    for (int i=0; i<mmsList.size(); i++)
    {
      MapMarkerServer mms = (MapMarkerServer)mmsList.get( i );
      String name = mms.getServerName();
      LabelValueBean bean = new LabelValueBean( name, name );
      serverNames.add( bean );
    }
    return serverNames;
  }
}

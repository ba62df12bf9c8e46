/*
 * Saves the research set held in the submitted MapMarkerForm as an .ssd file, named after the
 * form's server name, in the folder that root and folder resolve to. It registers the file as a
 * SharedTable owned by the session's "user.principal" before writing the server's XML. It then
 * forwards to the "default" path with root, folder and an ok or fail result appended as query
 * parameters.
 */
package com.obbelio.map.geobase.geocoder.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.server.geocoder.struts.MapMarkerForm;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveMapMarkerResearchSet extends Action 
{
  private static final Log log = LogFactory.getLog( SaveMapMarkerResearchSet.class );
  public SaveMapMarkerResearchSet()
  {
    super();
  }

  public ActionForward execute(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response ) throws
    IOException,
    ServletException
  {
    log.debug( "SaveMapMarkerResearchSet.perform" );
    String root   = request.getParameter( "root" );
    String folder = request.getParameter( "folder" );

    ActionForward forward = mapping.findForward( "default" );
    String error = "ok";
    String path = forward.getPath();
    try
    {
      MapMarkerForm mmForm = (MapMarkerForm)form;
      String fileName = mmForm.getServerName();
      String parent = RootReference.getAbsolutePath( root, folder );
      File file = new File( parent, fileName + ".ssd" );
      // Canonical forms are compared, so a name that leaves the folder, such as "../x", resolves
      // to another parent and is rejected with a fail result.
      File parentDir = new File( parent ).getCanonicalFile();
      if ( !parentDir.equals( file.getCanonicalFile().getParentFile() ) )
      {
        throw new IOException( "Invalid research set name: " + fileName );
      }
      String pathname = file.getAbsolutePath();
      SharedTable st = new SharedTable( pathname );
      Principal p = (Principal)request.getSession().getAttribute( "user.principal" );
      // The shared entry is created first, so if creating it throws, no XML file is written.
      st.create( p );
      mmForm.getMapMarkerServer().writeXMLFile( file );
    }
    catch( Exception e )
    {
      log.error( e );
      error = "fail";
    }

    //forward
    path += "?" +
	    "root" +
	    "=" + 
	    URLEncoder.encode(root, "utf-8" ) + 
	    "&" +
	    "folder" +
	    "=" +
	    URLEncoder.encode(folder, "utf-8") +
	    "&" +
	    "error" +
	    "=" +
	    error;

    return new ActionForward( 
	  null,
	  path,
	  forward.getRedirect(),
	  forward.getContextRelative()
	  );
  }
}

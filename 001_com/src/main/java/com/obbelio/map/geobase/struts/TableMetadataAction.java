/*
 * Struts action that opens the metadata view for a table. It resolves the root and params request
 * values to an absolute path, taking the session into account. A path that is not a table node is
 * redirected to the notTable forward with error=not.table. For a table, it reads the table, stores
 * a TableMetadataContainer for it in the session under a random key, and puts that key in the
 * request attribute metadataKey. It then forwards to "default", so the view can find the
 * container.
 */
package com.obbelio.map.geobase.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.geobase.node.TableNode;
import com.obbelio.map.metadata.struts.TableMetadataContainer;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.Table;

import java.io.File;
import java.net.URLEncoder;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class TableMetadataAction extends Action {

    static private Log log = LogFactory.getLog( TableMetadataAction.class );
    static private Random random = new Random();

    /**
     * Created with a null base directory, and reused for every request handled by this action
     * instance.
     */
    private ServerTableFactory serverTableFactory = new ServerTableFactory (null);


    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
                                 throws ServletException {


        try {

            String pathname = RootReference.getAbsolutePathFromRootDependantPath(
		                    request.getParameter("root") + "/" + request.getParameter("params"),
		                    request.getSession());


            // check if the file is a table
            if ( ! ( new NodeFactory().getNode(pathname) instanceof TableNode ) ) {

                String path = mapping.findForward("notTable").getPath();

                path += "?folder=" + URLEncoder.encode(request.getParameter("folder"), "utf-8") + "&root=" + URLEncoder.encode(request.getParameter("root"), "utf-8")  + "&error=not.table";

                log.debug( "url.error=" + path );

                ActionForward af = new ActionForward( path, true );
                // The redirect keeps the context-relative setting configured on the notTable
                // forward.
                af.setContextRelative( mapping.findForward("notTable").getContextRelative() );

                return (af);
            }


            // The cast below expects readTable to return a PersistentTable. Any failure here,
            // including that cast, is rethrown as a ServletException.
            Table table = serverTableFactory.readTable( new File(pathname ) );

            // The random suffix keeps containers from separate requests in the same session under
            // different attribute names, for example MetadataContainer_12345.
            int r = Math.abs(random.nextInt());

            request.setAttribute( "metadataKey","MetadataContainer_" + r );
            request.getSession().setAttribute( "MetadataContainer_" + r , new TableMetadataContainer( (PersistentTable) table ) ) ;

            return mapping.findForward("default");

        } catch ( Exception e ) {
            throw new ServletException( e );
        }

    }
} // end of class

/*
 * Answers remote browse requests over the geobase: an empty path lists the root directories, any
 * other path lists the tables, workspaces and folders under it, and getMetadata returns a
 * datasource's key/value metadata. Paths passed in and returned are root-dependent, and
 * RootReference turns them into absolute file paths before NodeFactory or the table and workspace
 * factories use them. Failures reach callers as RemoteException.
 */
package com.obbelio.map.geobase.service;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.node.AbstractNode;
import com.obbelio.map.geobase.node.Node;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TABMetadata;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrowseGeobaseServant {

    private static Log log = LogFactory.getLog( BrowseGeobaseServant.class );

    /**
     * Type strings set on each BrowseElement: root directories and folders get TYPE_FOLDER, while
     * tables and workspaces get TYPE_DATASOURCE.
     */
    public static final String TYPE_FOLDER ="folder";
    public static final String TYPE_DATASOURCE = "datasource";

    public BrowseElement[] browse(String relativePath) throws RemoteException {

        ArrayList list = null;

        // Only the exact empty string selects the roots; null goes on to getPathElements, which
        // rejects it with a RemoteException.
        if ("".equals(relativePath)) {

            list = getRootDirectories();

            // getRootDirectories reports failure by returning null rather than throwing, so null
            // is turned into a RemoteException here; an empty list is a valid result.
            if ( list == null ) {
                throw new RemoteException( "Unable to browse root directories" );
            }

        } else {

            list = getPathElements( relativePath );
        }


        return (BrowseElement[])list.toArray( new BrowseElement[0] );

    }

    private ArrayList getRootDirectories() {

        ArrayList elements = new ArrayList();

        try {

            // Roots are read with the system administrator principal, not a caller's principal,
            // and only the description filter below narrows the list.
            Principal principal = PrincipalImpl.SYSTEM_ADMINISTRATOR;

            RootReference[] rootRef = RootReference.getAll( principal, null );

            for (int i = 0 ; i< rootRef.length ; i++ ) {

                // refuse the http session data because we've put there folder from session
                // not in database : we cannot get for them permission, so they will never
                // be visible
                if ( rootRef[i].getDescription().indexOf( "httpSessionData" ) == -1 ) {

                    BrowseElement element = new BrowseElement();

                    element.setName( rootRef[i].getDescription() );
                    element.setType( TYPE_FOLDER );

                    elements.add( element );
                }
            }


        } catch ( Exception e ) {
            // A failure on any single root discards the whole listing.
            log.error("",e);
            return null;
        }

        return elements;

    }


    private ArrayList getPathElements( String relativePath ) throws RemoteException {

        ArrayList pathElements = new ArrayList();

        try {

            if ( relativePath == null ) {
                throw new Exception( "path is null" );
            }

            String absolutePath = RootReference.getAbsolutePathFromRootDependantPath(relativePath);
            NodeFactory nodeFactory = new NodeFactory();
             Node[] nodes = nodeFactory.getChildNodes(absolutePath);

            for (int i = 0; i < nodes.length; i++) {

                int type = nodes[i].getType();

                // Only table, folder and workspace nodes are listed; nodes of any other type are
                // dropped without notice.
                if (type == AbstractNode.TYPE_TABLE_NODE ||
                    type == AbstractNode.TYPE_FOLDER_NODE ||
                    type == AbstractNode.TYPE_WORKSPACE_NODE) {

                    // The name is the node's path turned back into root-dependent form, the same
                    // form that browse and getMetadata accept.
                    String element = RootReference.getRootDependantPathString(nodes[i].getPath());

                    BrowseElement be = new BrowseElement();
                    be.setName(element);
                    
                    if ( type == AbstractNode.TYPE_TABLE_NODE || type == AbstractNode.TYPE_WORKSPACE_NODE ) {
                        be.setType( TYPE_DATASOURCE );
                    } else if ( type == AbstractNode.TYPE_FOLDER_NODE ) {
                        be.setType( TYPE_FOLDER );
                    }

                    pathElements.add(be);

                }


            }

        } catch ( Exception e ) {
            // Every failure, a null path included, is logged and rethrown with the original cause
            // attached.
            log.error("",e);
            throw new RemoteException( "Unable to browse element : " + relativePath, e );
        }

        return pathElements;

    }

    public MetadataElement[] getMetadata(String path) throws RemoteException {

        ArrayList metadata = new ArrayList();

        // This case-insensitive substring check rejects only paths with neither .tab nor .wor
        // anywhere in them; it does not require either one as the suffix.
        if ( path.toLowerCase().indexOf( ".tab" ) == -1 &&
             path.toLowerCase().indexOf( ".wor" ) == -1 ) {
            throw new RemoteException( "Not a datasource : " + path );
        }

        try {

            TABMetadata tableMetadata = null;

            log.debug(" getMetadata.path = " + path);

            File file = new File( RootReference.getAbsolutePathFromRootDependantPath(path) );

            log.debug(" getMetadata.file = " + file.toString() );

            // The suffix picks the branch: data/Roads.TAB lowercases to end in .tab and is opened
            // as a table, while any other accepted path takes the workspace branch.
            if ( path.toLowerCase().endsWith( ".tab" ) ) {
                ServerTableFactory serverTableFactory = new ServerTableFactory(new File(file.getParent()));

                Table table = serverTableFactory.createTable(file);

                tableMetadata = table.getMetadata();
            } else {

                // The workspace is looked up by the encoded name of the file's parent directory,
                // not by the file itself.
                Workspace workspace = ServerWorkspaceFactory.get( StringUtil.encode(file.getParentFile().getName()) );

                // Metadata is used only when the workspace found lives in the requested file's
                // directory; otherwise tableMetadata stays null and an empty array is returned.
                if ( new File( workspace.getPath() ).equals( file.getParentFile() ) ) {

                    tableMetadata = workspace.getMetadata();

                }

                
            }

            if (tableMetadata == null) {
                return new MetadataElement[0];
            }

            // Each row holds a key at index 0 and its value at index 1, and the result keeps the
            // row order.
            String[][] keysValues = tableMetadata.getOrderedKeyValuePairs();

            for (int i = 0; i < keysValues.length; i++) {

                log.debug( keysValues[i][0] + "=" + keysValues[i][1] );

                MetadataElement element = new MetadataElement();
                element.setKey( keysValues[i][0] );
                element.setValue( keysValues[i][1] );

                metadata.add(element);
            }

        } catch ( Exception e) {

            log.error("",e);
            throw new RemoteException("Unable to extract metadata for this datasource : " + path, e );
        }

        return (MetadataElement[])metadata.toArray( new MetadataElement[0] );

    }
}

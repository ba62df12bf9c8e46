package com.obbelio.map.edit;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.Project;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.geobase.node.Node;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.geobase.node.TableNode;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.map.server.TableEventDispatcher;
import com.obbelio.map.server.WorkspaceEventDispatcher;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.NotOwnerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Workspace editor command that deletes the workspace and all the referenced tables.
 *
 * @see Project
 */
public class DeleteWorkspaceCommand extends AbstractWorkspaceEditorCommand {
        
    private static Log log = LogFactory.getLog(DeleteWorkspaceCommand.class);
    private String errorMessage =   null;
    private Principal principal =   null;
    /**
     * Deletes the workspace.
     *
     * @exception IOException                if the parameters are not right
     * @exception NotOwnerException          if the principal is not the owner
     * @exception RemoteException            if the exeution is not succesfull
     */
    public void execute() throws Exception {
        // setPrincipal must be called first; otherwise an IOException is thrown.
        if (!isReadyToCallExecute()) {
            throw new IOException( "Command not ready" );
        }
        
        try {
            // only an owner deletes the workspace; nothing is removed for anyone else
            if (!AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspaceKey)).isOwner(principal)) {
                throw new NotOwnerException();
            }
            // get the directory base_dir/workspaceKey
            File worDir = null;
            // If the workspace cannot be loaded, the directory is derived from workspacesHome and
            // the decoded key so its tables can still be removed. The workspace field then keeps
            // its previous value.
            try {        
                workspace = ServerWorkspaceFactory.get(workspaceKey);   
                // get the directory
                worDir = new File(workspace.getPath());
            } catch (Exception e) {
                // get the temp directory
                worDir = new File(Tools.getString("workspacesHome"), StringUtil.decode(workspaceKey));
            }

            // abort if any shared table of the workspace is still referenced
            NodeFactory nf = new NodeFactory();
            Node[] nodes = nf.getChildNodes(worDir.getCanonicalPath());
            // This first pass only checks, so nothing is deleted while any table is still
            // referenced. Callers read "noWay" from getErrorMessage; no exception is thrown.
            for (int i = 0; i < nodes.length; i++) { 
                // get the SharedTable object for the node path
                SharedTable st = SharedTable.get(nodes[i].getPath());
                if (st != null) {
                    if (st.getReferenceCount() > 0) {
                        errorMessage = "noWay";
                        return;                    
                    }
                }
            }

            // get the nodes of the workspace
            for (int i = 0; i < nodes.length; i++) {

                // Remove the SharedTable                                                          
                // get the SharedTable object for the node path
                SharedTable st = SharedTable.get(nodes[i].getPath());

                if (st != null) {
                        // Shared tables are deleted as system administrator, not as the requesting
                        // principal.
                        st.delete(PrincipalImpl.SYSTEM_ADMINISTRATOR);
                }

                // Notify table deleted
                if (nodes[i] instanceof TableNode) {
                    // Dispatched for every table node, whether or not a SharedTable existed for
                    // it.
                    TableEventDispatcher.getTableEventDispatcher().dispatch("delete", ((TableNode)nodes[i]).getPath());
                }

            }

            // delete the workspace and all the sub-workspaces
            SharedTable st = SharedTable.get(worDir.getCanonicalPath());
            if (st != null) {
                // delete the workspace and all the sub-workspaces.
                st.delete(PrincipalImpl.SYSTEM_ADMINISTRATOR);
            }

            if (workspace!=null)
            try
            {
                // A failure here is logged and deletion continues.
                SharedTable.removeSharedTableReferences(workspace);
            }
            catch (Exception e)
            {
                // not a big deal
                log.error("", e);
            }


            // Notify Workspace deleted
            WorkspaceEventDispatcher.getWorkspaceEventDispatcher().dispatch("delete", workspaceKey);

            // delete all the session infos for this workspace
            SessionInfo[] sis = SessionInfoFactory.getSessionInfos(StringUtil.decode(workspaceKey));
            for(int i=0; i < sis.length; i++) {
                // Sessions are deleted as the caller. A NotOwnerException from here or from
                // Project.delete propagates unchanged; any other exception becomes a
                // RemoteException.
                sis[i].delete(principal);
            }
            
           
            // delete the workspace
            ServerWorkspaceFactory.erase(workspaceKey);
            // The project is keyed by the decoded key, while erase and the event use the encoded
            // one.
            new Project( StringUtil.decode(workspaceKey),
                                         principal).delete();
           

        } catch (NotOwnerException at) {
            throw at;
        } catch (Exception e) {
            throw new RemoteException("", e);
        }                
    }


    /**
     * Checks whether a principal has been set.
     */
    public boolean isReadyToCallExecute() {
        return !(principal == null);
        
    }

    /** Error message */
    public String getErrorMessage(){ return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage;}

    public void setPrincipal(Principal principal) {this.principal = principal;}
}

/*
 * Points a named table of a workspace at another table file, then persists and republishes the
 * workspace. execute checks that a file outside the workspace directory is a registered
 * SharedTable, and releases the reference held by the table's current file through
 * removeReference. It then adds the new file, rewrites the workspace's WOR file, drops the cached
 * workspace, deletes zip files in its directory, raises the new shared table's reference count and
 * dispatches an "update" event. Every failure reaches the caller as a RemoteException.
 */
package com.obbelio.map.edit;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.map.server.WorkspaceEventDispatcher;
import com.obbelio.map.writer.wor.WORWriter;
import com.obbelio.servlets.Command;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SetUseSharedTableCommand
    extends AbstractWorkspaceEditorCommand
    implements Command
{


    private static Log log = LogFactory.getLog(SetUseSharedTableCommand.class);
    /**
     * Path of the table file to switch to. It is compared unchanged against a canonical path at
     * the no-change check, so a non-canonical spelling of the current file is not seen as
     * unchanged.
     */
    private String sharedTablePathName = null;
    private String filename = null;
    private PersistentTable table = null;
    private String tableName = null;

    public SetUseSharedTableCommand()
    {
    }
    
    public void execute()
        throws Exception
    {

        try
        {
            // Saved now because the workspace field is cleared before the event is dispatched at
            // the end.
            String workspaceKey = workspace.getKey();
            // Only the parent directory decides: a file directly in the workspace directory is
            // local and needs no SharedTable record. For example, /data/shared/roads.tab in
            // workspace /data/ws1 has parent /data/shared, so it must be registered.
            String requestedParentPath = new File(
                sharedTablePathName).getParentFile().getCanonicalPath();
            String workspacePath = new File(workspace.getPath()).getCanonicalPath();
            // a table outside the workspace directory must be a registered shared table
            if(! requestedParentPath.equals(workspacePath) &&
                SharedTable.get(sharedTablePathName) == null)
            {
                throw new IOException("Not a shared table : " + sharedTablePathName);
            }
            // If the name is not held yet, or the held table is not a PersistentTable, no old
            // reference is released and the file is simply added.
            Table table = workspace.getTable(tableName);
            if(table instanceof PersistentTable)
            {
                String oldReferencePath = 
                    ((PersistentTable)table).getFile().getCanonicalPath();
                // Choosing the file already in use ends the command with no write, cache eviction
                // or event.
                if(oldReferencePath.equals(sharedTablePathName))
                    return;
                
                removeReference(workspace, oldReferencePath);
            }
            File refFile = new File(sharedTablePathName);
            workspace.addTable(tableName, refFile);
            
            // The whole workspace is serialized over the first file WorkspaceUtils.getWorFiles
            // returns for its directory, in the workspace's own charset.
            Writer w = new OutputStreamWriter(
                new FileOutputStream(WorkspaceUtils.getWorFiles(new File(workspace.getPath()))[0]),
                workspace.getCharset());
            try{
            
                new WORWriter(workspace).write(w);
            }finally
            {
                w.close();
            }            
            ServerWorkspaceFactory.freeWorkspaceOfMemory(workspace.getKey());
            deleteZipFiles(new File(workspace.getPath()).getCanonicalFile());
            String sharedTablePathNameTMP = new File(
                sharedTablePathName).getParentFile().getCanonicalPath();
            String tablePath = new File(workspace.getPath()).getCanonicalPath();
            // tables outside the workspace directory are shared and reference-counted
            if(! sharedTablePathNameTMP.equals(tablePath))
            {            
                // The same condition was checked against SharedTable.get at the start. The count
                // is raised only after the WOR file is written, so a failed write leaves it
                // unchanged.
                SharedTable sharedTable = SharedTable.get(sharedTablePathName);
                sharedTable.addReferenceCount();
                sharedTable.update();
            }
            workspace = null;
            WorkspaceEventDispatcher.getWorkspaceEventDispatcher().dispatch(
                "update", workspaceKey);
        }
        catch(Throwable e)
        {
            throw new RemoteException(
                "SetSharedTableCommand.execute", e);
        }
    }

    /**
     * Lowers by one, and persists, the reference count of the SharedTable at path when path lies
     * outside the workspace directory; a local file or an unregistered path changes nothing. The
     * count stops at zero: a count of 3 becomes 2 and is saved, while for 0 --count gives -1 and
     * no update is made.
     */
    public void removeReference(Workspace workspace, String path)throws Exception
    {
        String worPath = new File(workspace.getPath()).getCanonicalPath();
        String parentWorPath =  new File(path).getParentFile().getCanonicalPath();
        if(! worPath.equals(parentWorPath))
        {
            SharedTable st = SharedTable.get(path);
            if(st != null)
            {
                int count = st.getReferenceCount();
                if((--count) >= 0)
                {
                    st.setReferenceCount(count);
                    st.update();
                }
            }
        }        
    }
    /**
     * Deletes each file in dir whose name ends in .zip in any letter case, such as maps.ZIP. A
     * file that cannot be deleted is logged and the loop goes on with the rest.
     */
    public static void deleteZipFiles(File dir)
    {
        File[] files = dir.listFiles(new FileFilter(){
            public boolean accept(File pathname)
            {
                if(pathname.getName().toLowerCase().endsWith(".zip"))
                    return true;
                return false;
            }});
        for(int i=0;i<files.length; i++)
        {
            try{
                if(! files[i].delete())
                    throw new IOException("Unable to delete file : " + files[i].getCanonicalPath()); 
            }catch(Exception e)
            {
                log.error("", e);
            }
        }
    }
    /**
     * Ready once a workspace key and a layer ID are set; the path and table name are not part of
     * this check.
     */
    public boolean isReadyToCallExecute()
    {
        if(workspaceKey != null &&
            layerID != null)
            return true;
        else return false;
    }

    public void setSharedTablePathName(String sharedTablePathName)
    {
       this.sharedTablePathName = sharedTablePathName;
    }

    public void setFileName(String filename)
    {
        this.filename = filename;
    }

    /**
     * Gets the tableName
     * @return Returns a String
     */
    public String getTableName()
    {
        return tableName;
    }

    /**
     * Sets the tableName
     * @param tableName The tableName to set
     */
    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }
    
}

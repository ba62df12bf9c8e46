/*
 * Readies a workspace for upload: obtains the remote directory from the server, lists the
 * workspace file with every file its persistent tables depend on, and writes a temporary
 * properties file describing them, appended last to the list. Callers read getRemoteDir and
 * getFiles after execute.
 */
package com.obbelio.publish.simple.client.action;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.publish.simple.client.AbstractAction;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PrepareProjectFilesAction extends AbstractAction {
    private static Log log=LogFactory.getLog(PrepareProjectFilesAction.class);
    
    private Workspace workspace;
    private String remoteDir;
    private String baseHREF;
    private File workspaceFile;
    private List<File> files;

    public PrepareProjectFilesAction(String baseHREF,Workspace workspace,File workspaceFile) {
       this.workspace=workspace;
       this.baseHREF=baseHREF;
       this.workspaceFile=workspaceFile;
    }

    public void execute() throws Exception {
        CreateRemoteDirAction action=new CreateRemoteDirAction(baseHREF,workspaceFile.getName());
        action.execute();
        remoteDir=action.getRemoteDir();
        Properties properties=new Properties();
        files=new ArrayList<File>();
        files.add(workspaceFile);
        for(Table table:workspace.getTables()) {
            if(table instanceof PersistentTable) {
                files.addAll(Arrays.asList(((PersistentTable)table).getAllFileDependencies()));
            }
        }
        
        for(File file:files) {
            // Entries are keyed by bare file name, so two dependencies with the same name share
            // one entry and the later one wins; the value is the modification time in milliseconds
            // as text.
            properties.put("file.lastmodified."+file.getName(),file.lastModified()+"");
        }
        // Properties rejects null values, so a missing remoteDir from the server fails here with a
        // NullPointerException.
        properties.put("remoteDir", remoteDir);
        properties.put("fileName",workspaceFile.getName());
        properties.put("lastModified",Long.toString(workspaceFile.lastModified()));
        properties.put("file",workspaceFile.getName());
        File propertiesFile=File.createTempFile("publish",".properties");
        
        FileOutputStream fos=new FileOutputStream(propertiesFile);
        try {
            properties.store(fos,"");
        } finally {
            fos.close();
        }
        // Added after the timestamps are written, so the properties file lists no entry for
        // itself.
        files.add(propertiesFile);
    }
    public String getRemoteDir() {
        return remoteDir;
    }
    public List<File> getFiles() {
        return files;
    }
}

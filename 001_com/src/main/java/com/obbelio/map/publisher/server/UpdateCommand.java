/*
 * Applies an uploaded update to a stored workspace on the server. It first releases shared-table
 * reference counts held by the stored workspace, then deletes the files the user selected and the
 * old .wor files. Each file in the upload directory is then moved into the workspace directory,
 * replacing any file of the same name. When a replaced .TAB had an alias, the new table keeps that
 * alias and its attribute labels. Each step is written to a localized log that the finally block
 * closes with a success or error line, and table and workspace events are dispatched for every
 * change.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TABMetadata;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.server.TableEventDispatcher;
import com.obbelio.map.server.WorkspaceEventDispatcher;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Relies on members inherited from AbstractUpdateCommand: properties, profile, preferredLocale,
 * workspace, getLogWriter, parseWorkspace, saveInitialWor and setFinalWorkspaceKey.
 */
public class UpdateCommand extends AbstractUpdateCommand{
    private static Log log = LogFactory.getLog(UpdateCommand.class);
    
    /**
     * Constructeur vide.
     */
    public UpdateCommand() throws Exception{}
    
    
    /**
     * Execute la commande.
     */
    public void execute() throws Exception{
        super.execute();
        // Runs before any file is replaced because it reads the tables of the workspace as
        // currently stored through ServerWorkspaceFactory.
        cleanSharedTablesReferences();
        boolean bError=false;
        ResourceBundle rb=Tools.getBundle(preferredLocale);  
        parseWorkspace();
        //On log l'information de l'update
        PrintWriter pwLog=getLogWriter(true);
        pwLog.print(rb.getString("TransferFilesAction.UpdatedBy")+" ");
        pwLog.print(profile.getFirstName()+" "+profile.getLastName()+" ("+profile.getLogin()+"),");
        addDateAnTime(pwLog);
        pwLog.println();
        // remoteDir is the upload directory holding the new files. The encoded key identifies the
        // workspace in the factory and events, and its decoded form names its folder under
        // workspacesHome.
        File worDir=new File(properties.getProperty("remoteDir"));
        String key = properties.getProperty("workspace.key");
        String decodedKey = StringUtil.decode(key);
        File dir=new File(Tools.getString("workspacesHome"), decodedKey);
        Workspace workspace = ServerWorkspaceFactory.get(key);
        // The title is captured from the stored workspace before it is replaced, so the new
        // workspace is given the same title further down.
        String title = workspace.getTitle();
        String description = workspace.getProperty("description");
        boolean downloadable = workspace.getProperty("downloadable")!=null;
        boolean titleContinue=false;
        int i;
        try{ 
            //On efface les fichiers que l'utilisateur à selectionné
            i=0;
            String filename=null;
            for(Enumeration e=properties.propertyNames();e.hasMoreElements();){
                String s=(String)e.nextElement();
            
            }
            // Reads file.delete0, file.delete1 and so on, stopping at the first missing index, so
            // a gap in the numbering ends the list. isInside rejects a name such as ../other that
            // resolves outside the workspace directory. Those names, and files that fail to
            // delete, get a CantDeleteFile line. titleContinue makes the Delete heading print only
            // once, before the first deleted entry.
            while (( filename=properties.getProperty("file.delete"+i++))!=null){
                File file=new File(dir,filename);
                if (isInside(dir, file) && file.delete()){
                    if(titleContinue){
                        pwLog.println("\t/"+decodedKey+"/"+file.getName()+".");
                    }else{
                        pwLog.println(rb.getString("TransferFilesAction.Delete"));
                        pwLog.println("\t/"+decodedKey+"/"+file.getName()+".");
                        titleContinue=true;
                    }
                    TableEventDispatcher.getTableEventDispatcher().dispatch("delete", file.toString());
                }else{
                    pwLog.println(rb.getString("TransferFilesAction.CantDeleteFile")+" "+"/"+decodedKey+"/"+file.getName()+".");
                }       
            }
            /*
             * On delete les anciens fichiers wor du répertoire du projet.
             */
            File[] worFiles=WorkspaceUtils.getWorFiles(new File(workspace.getPath()));
            // The stored .wor files are removed so that only the .wor coming from the upload
            // directory is left in the project.
            for(int j=0;j<worFiles.length;j++){
                if(worFiles[j].exists()){
                    worFiles[j].delete();
                }
            }
        }catch (Exception e){
            // This first block is not covered by the later finally, so the log is closed here
            // before rethrowing, and the move phase never runs.
            bError=true;
            pwLog.println(e);
            pwLog.close();
            throw e;
        }
        try {
        	 Workspace newWorkspace=this.workspace;
        	 newWorkspace.setKey(key);
        	 newWorkspace.setTitle(title);

        	 
        	 /* Avant de traiter les tables j'enlève les path vers les tables partagées à partir du workspace,
        	 * pour pouvoir ensuite lire les .TAB avec la méthode WorkspaceUtils.convert(...)
        	 */
        	 SharedTable.removeSharedTableReferences(newWorkspace);
        
            WorkspaceUtils.convert(newWorkspace);
            // Passes the first .wor file found in the upload directory, together with the
            // workspace directory, to saveInitialWor.
            saveInitialWor(dir,WorkspaceUtils.getWorFiles(worDir)[0]);   	
            
            /* Je rename les fichiers du répertoire qui contient les updates dans le répertoire principal du projet.  Si il exist déjà 
                * d'autre fichiers portant le même nom on les efface etc...
            */
            File files[]=worDir.listFiles();        
            // Reset so the UpdatedFile heading is printed once for the move phase.
            titleContinue=false;
            for(i=0;i<files.length;i++){
                File temp=new File(dir,files[i].getName());
                String alias=null;
                TABMetadata metadata=null;
                // exists decides whether the event sent afterwards is edit or new, and whether the
                // old table's alias and metadata are read before the file is deleted.
                boolean exists=temp.exists();
                if(exists){
                	if (temp.getName().toLowerCase().endsWith(".tab")) {
                		try {
                            // A failure to read the old .TAB is only logged; alias then stays null
                            // and no metadata is carried over.
                            Table table = new ServerTableFactory(null).createTable(temp);
                            alias=table.getAlias();
                		    metadata=table.getMetadata();
                        } catch (Exception e) {
                            log.warn("", e);
                        }
                	}
                    if(!temp.delete()){
                        bError=true;
                        if(titleContinue){
                            pwLog.println("\t/"+decodedKey+"/"+files[i].getName()+".");
                        } else{
                            pwLog.println(rb.getString("TransferFilesAction.CantDeleteFile")+" "+"/"+decodedKey+"/"+files[i].getName()+".");
                            pwLog.println("\t/"+decodedKey+"/"+files[i].getName()+".");
                            titleContinue=true;
                        }
                    }
                } 
                // After either a rename or a copy, the file name is listed under the UpdatedFile
                // heading. A copy failure marks the run as erroneous, but the loop continues with
                // the next file.
                if(files[i].renameTo(temp)){
                    if(titleContinue){
                        pwLog.println("\t"+files[i].getName()+".");
                    } else{
                        pwLog.println(rb.getString("TransferFilesAction.UpdatedFile"));
                        pwLog.println("\t"+files[i].getName()+".");
                        titleContinue=true;
                    }
                } else {
                	try {
                        // Si le renameTo échoue, on fait une copie du fichier.
                        FileUtil.copyFile(files[i], temp);
                        if(titleContinue){
                            pwLog.println("\t"+files[i].getName()+".");
                        } else{
                            pwLog.println(rb.getString("TransferFilesAction.UpdatedFile"));
                            pwLog.println("\t"+files[i].getName()+".");
                            titleContinue=true;
                        }
                    } catch (Exception e) {
                    	log.error("", e);
                        bError=true;
                        pwLog.println(rb.getString("TransferFilesAction.CantMoveFile")+" "+"/"+decodedKey+"/"+files[i].getName()+" "+rb.getString("TransferFilesAction.To")+" "+"/"+decodedKey+"/"+files[i].getName()+".");
                    }
                }
                
                // Reopens the newly placed .TAB and writes the old alias as its citation title,
                // plus every old key shaped like \Entity and Attribute Information\ROADS\Attribute
                // Label. The regex literal doubles its escapes so that each pair matches one
                // backslash in the key.
                if (alias != null) {
                    try {
                        PersistentTable table = (PersistentTable) new ServerTableFactory(null).createTable(temp);
                        table.getMetadata().add("\\Identification\\Citation\\Citation Information\\Title", alias);
                        for (String key2 : metadata.getKeys()) {
                            if (key2.matches("\\\\Entity and Attribute Information\\\\.+\\\\Attribute Label")) {
                                table.getMetadata().add(key2, metadata.get(key2));
                            }
                        }
                        table.write();
                    } catch (Exception e) {
                        log.warn("", e);
                    }
                }
                
                // One event per uploaded file, carrying the full destination path.
                TableEventDispatcher.getTableEventDispatcher().dispatch((exists) ? "edit" : "new", temp.toString());
            }
            
            // Finallement, je vais effacer le répertoire qui contenai les udpates.
            if(worDir.exists()){
                // File.delete removes a directory only when it is empty, so the upload directory
                // goes away only if every file in it was renamed out.
                worDir.delete();
            }
            /* J'efface les fichiers zip puisqu'il sont plus à jour*/
            WorkspaceUtils.deleteZipAndGifFiles(dir);
            setFinalWorkspaceKey(key);
            // Stores the update time as epoch milliseconds in text form, then persists the
            // workspace properties before the update event is sent.
            workspace.setProperty("date", System.currentTimeMillis()+"");
            workspace.saveProperties();   
            WorkspaceEventDispatcher.getWorkspaceEventDispatcher().dispatch("update", key);
        }catch (Exception e){
            bError=true;
            pwLog.print(e);
            throw e;
        }finally{
        	// Evicts the workspace from ServerWorkspaceFactory's memory whether the update
        	// succeeded or not.
        	if (workspace != null) ServerWorkspaceFactory.freeWorkspaceOfMemory(workspace.getKey());
            if(pwLog!=null){
                if(bError){
                    pwLog.print(rb.getString("TransferFilesAction.UpdatedComplet.With.Error"));
                }else{
                    pwLog.print(rb.getString("TransferFilesAction.UpdatedComplet.Without.Error"));
                }
                pwLog.close();
            }
        }    
    }
    
    
    /**
     * Compares canonical paths, so .. segments and links are resolved first. The trailing
     * separator is appended so that base /data/ws does not match /data/ws2/a.tab.
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }
    
    
    /**
     * For each persistent table of the stored workspace that is registered as a SharedTable, the
     * reference count is decremented once and persisted with update. This happens only if the
     * table's file lies outside the workspace directory and the count is above zero. Tables stored
     * inside the workspace directory are left untouched.
     */
    private void cleanSharedTablesReferences() throws Exception {
    	Workspace workspace = ServerWorkspaceFactory.get(properties.getProperty("workspace.key"));
    	Table[] tables = workspace.getTables();
    	for (int i = 0; i < tables.length; i++) {
    		if (tables[i] instanceof PersistentTable) {
    			PersistentTable table = (PersistentTable)tables[i];
    			SharedTable st = SharedTable.get(table.getFile().getCanonicalPath());
    			if (st != null) {
    				if (!table.getFile().getParentFile().equals(new File(workspace.getPath())) && st.getReferenceCount() > 0) {
    					st.removeReferenceCount();
                        st.update();
    				}
    			}
    		}
    	}
    }
    
    
    /**
     * Ajoute au fichier log les dates et le temps initial d'un update.
     * @param pw
     */
    private void addDateAnTime(PrintWriter pw){
        // Appends the current time in medium date and time style for the user's preferred locale.
        Date date=new Date(System.currentTimeMillis());
        DateFormat dmf=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM,preferredLocale);
        pw.print(" "+dmf.format(date));
    }
}

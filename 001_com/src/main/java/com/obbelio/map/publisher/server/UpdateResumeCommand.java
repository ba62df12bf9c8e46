/*
 * Entry command for publishing or updating a workspace on the server; it runs only after
 * properties, principal and locale are set. A "folder" property hands the request to
 * PublishSimpleTableCommand and ends there. Otherwise, a "workspace.key" property selects
 * UpdateCommand, allowed only for the owner in the "pnsProjectsAcl" list, and its absence selects
 * PublishCommand. The resulting workspace is then post-processed: Google and OpenStreetMap layers
 * may be switched off, sharing options are applied, paths are stripped from raster and shape
 * tables, last-modified times go into metadata and node entries are added.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.geobase.AddNodesEntriesCommand;
import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.navigator.wsnav.OSMLayer;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.ShapeTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.security.Profile;
import com.obbelio.servlets.Command;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Publie ou met à jour un projet sur le serveur.
 *
 */
public class UpdateResumeCommand implements Command { 
    private static Log log = LogFactory.getLog(UpdateResumeCommand.class);
    private Locale locale = null;
    private Principal principal = null;
    private Properties properties = null;
    private String finalWorkspaceKey = null;
    /**
     * Publish, SimplePublish or Update, depending on which branch the last execute took.
     */
    private String action = "Publish";
    /**
     * Filled only by the simple-table branch, where itsAnUpdate holds "Update" or "Publish". The
     * other branches leave both fields as they were.
     */
    private String geobaseTableName = null;
    private String itsAnUpdate = null;
    
	/**
	 * Constructeur vide.
	 */
    public UpdateResumeCommand(){};
    
    
    /**
     * Execute la commande.
     */
    public void execute() throws Exception {
    	if (!isReadyToCallExecute()) throw new Exception("Command not ready");
        
        // Publication par défaut.
        action = "Publish";
        
        // On essaye d'abord une publication de simple table
        if (properties.getProperty("folder") != null) {
            // Simple-table branch: the sub-command gets only properties and principal, and none of
            // the post-processing below runs.
            action = "SimplePublish";
            PublishSimpleTableCommand cmd = new PublishSimpleTableCommand();
            cmd.setProperties(properties);
            cmd.setPrincipal(principal);
            cmd.execute();
            itsAnUpdate = cmd.itsAnUpdate() ? "Update" : "Publish";
            geobaseTableName = cmd.getGeobaseTableName();
            return;
        }
        
    	// Si le workspace.key est null c'est une publication, sinon c'est un update 
        AbstractUpdateCommand cmd = null;
        if (properties.getProperty("workspace.key") != null) {
            cmd = new UpdateCommand();
            action = "Update";
        } else {
            cmd = new PublishCommand();
        }
        
        if (action.equals("Update")){
            //On vérifi si l'utilisateur est l'owner du projet qu'il essaye à modifier
            Acl acl = AclFactory.get(StatsDataSource.getDataSource(),"pnsProjectsAcl", "workspaceKey", StringUtil.decode(properties.getProperty("workspace.key")));
            // A non-owner gets a silent return: no exception is thrown, no command runs,
            // finalWorkspaceKey stays unset and action stays Update.
            if(!acl.isOwner(principal)){
                // L'utilisateur n'est pas l'owner : on ne fait rien.
                return;
            }       
        }    
        cmd.setPrincipal(principal);
        cmd.setProperties(properties);
        cmd.setPreferredLocale(locale);
        // The profile is found by the principal's login name; UpdateCommand writes its names and
        // login into the update log.
        cmd.setProfile(Profile.findByLogin(principal.getName()));
        cmd.execute();
        
        //obtient le .wor final
        this.finalWorkspaceKey = cmd.getFinalWorkspaceKey();
        Workspace currentWor = ServerWorkspaceFactory.get(this.finalWorkspaceKey);
        
        boolean bGoogleActive = Boolean.valueOf(currentWor.getProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE,GoogleLayer.WORKSPACE_PROPERTY_ACTIVE_DEFAULT));
        boolean bOsmActive = Boolean.valueOf(currentWor.getProperty(OSMLayer.WORKSPACE_PROPERTY_ACTIVE,OSMLayer.WORKSPACE_PROPERTY_ACTIVE_DEFAULT));   
        // Both layers are switched off when either is active and either the rasters fail
        // MapUtils.verifyRasterProjections or the coordinate system text contains "nonearth" in
        // any case. For example, Google active with a NonEarth system turns both off.
        if (((bGoogleActive) || (bOsmActive)) && ((MapUtils.verifyRasterProjections(StringUtil.decode(this.finalWorkspaceKey)) == false) || (currentWor.getGeoset().getCoordSys().toLowerCase().contains("nonearth")))) {
            currentWor.setProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE, "false");
            currentWor.setProperty(OSMLayer.WORKSPACE_PROPERTY_ACTIVE, "false");
        }
        
        // On set les options de partage
        SetSharingOptionsCommand sharingCommand = new SetSharingOptionsCommand();
        sharingCommand.setProperties(properties);
		sharingCommand.setWorkspace(ServerWorkspaceFactory.get(this.finalWorkspaceKey));
		sharingCommand.execute();
        
		verifyTABInsidePaths(ServerWorkspaceFactory.get(this.finalWorkspaceKey));
		verifyLastModified(ServerWorkspaceFactory.get(this.finalWorkspaceKey));
		
		
		// ajoute les nodes aux tables du workspace
        AddNodesEntriesCommand addNodesEntriesCommand = new AddNodesEntriesCommand();
        // Node entries are added for the canonical workspace folder under workspacesHome, named by
        // the decoded final key.
        addNodesEntriesCommand.setFolder((new File(Tools.getString("workspacesHome"), StringUtil.decode(this.finalWorkspaceKey))).getCanonicalFile());
        addNodesEntriesCommand.setPrincipal(principal);
        addNodesEntriesCommand.execute();
	}
    

    /**
     * Handles each persistent table whose file name has a matching property, such as
     * file.lastmodified.roads.tab=1234567890000. The value is written as the UTC time-period entry
     * of the table's metadata and the table is saved. A non-numeric value throws and aborts
     * execute.
     */
    private void verifyLastModified(Workspace workspace) throws Exception {
        Table[] tables = workspace.getTables();
        for (int i = 0; i < tables.length; i++) {
            if (tables[i] instanceof PersistentTable) {
                PersistentTable table = (PersistentTable)tables[i];
                String key = "file.lastmodified."+table.getFile().getName();
                if (properties.getProperty(key) != null) {
                	long lastmodified = Long.parseLong(properties.getProperty(key));
                	table.getMetadata().add("\\Identification Information\\Time period of content\\Time period information\\UTC", lastmodified+"");
                	table.write();
                }
            }
        }
    }
    
    
    /**
     * Only raster and shape tables have their inner paths removed. A failure on one table is
     * logged and the loop goes on to the next.
     */
    private void verifyTABInsidePaths(Workspace workspace) throws Exception {
        Table[] tables = workspace.getTables();
        for (int i = 0; i < tables.length; i++) {
            if (tables[i] instanceof PersistentTable) {
                PersistentTable table = (PersistentTable)tables[i];
                try {
                	if (table instanceof RasterTable || table instanceof ShapeTable) {
                		WorkspaceUtils.removeTablePaths(table.getFile());
                	}
                } catch (Exception e) {
                    log.error("",e);
                }
            }
        } 
    }
    
    
    /**
     * True only when properties, principal and locale are all non-null; otherwise execute throws.
     */
    public boolean isReadyToCallExecute() {
        if (properties != null && principal != null && locale != null) {
        	return true;
        }
        return false;
    }
    
    
    /**
     * Does nothing, so fields keep their values between runs.
     */
    public void reset() {
    }


	public Locale getLocale() {
		return locale;
	}


	public void setLocale(Locale locale) {
		this.locale = locale;
	}


	public Principal getPrincipal() {
		return principal;
	}


	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}


	public Properties getProperties() {
		return properties;
	}


	public void setProperties(Properties properties) {
		this.properties = properties;
	}


	public String getFinalWorkspaceKey() {
		return finalWorkspaceKey;
	}


	public void setFinalWorkspaceKey(String finalWorkspaceKey) {
		this.finalWorkspaceKey = finalWorkspaceKey;
	}


	public String getAction() {
		return action;
	}


	public void setAction(String action) {
		this.action = action;
	}


	public String getGeobaseTableName() {
		return geobaseTableName;
	}


	/**
	 * Returns "Update" or "Publish" as set by the simple-table branch, or null if that branch
	 * never ran.
	 */
	public String itsAnUpdate() {
		return itsAnUpdate;
	}
}

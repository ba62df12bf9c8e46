package com.obbelio.map.navigator;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.WorkspaceEventDispatcher;
import com.obbelio.map.session.CreatePersistentAnnotationTable;
import com.obbelio.map.session.CreatePersistentDataBindingTable;
import com.obbelio.map.session.CreatePersistentDynamicTable;
import com.obbelio.map.session.CreatePersistentSelectionTable;
import com.obbelio.map.session.SaveCommand;
import com.obbelio.map.session.SaveMapWrapperAttributes;
import com.obbelio.map.session.SaveSelectionTheme;
import com.obbelio.map.session.UpdateWorkspaceLayersProperties;
import com.obbelio.map.session.VerifyInitialView;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class Manage the call to the SaveCommand class which is the place
 * where the map is really saved. This class place the SaveCommand in the 
 * context useful to the Projects part of the web interface. 
 * 
 *
 */
public class SaveProjectCommand {
	
	private MapWrapper mapWrapper = null;

	// flag for saving to a new workspace
	private boolean isNew = false;

	// key of the existing workspace to save into.
	private String existingWorkspaceKey = null;

	private String name = null;
	// flag informing the save operation that tables should be copied.
	private boolean copyTables = false;
	
	private boolean saveDesign = false;
	private boolean saveParams = false;
	private boolean saveDeploy = false;
	
	private Principal principal = null;
	
	private String newWorkspaceKey = null;
	

	public SaveProjectCommand() {
		super();
	}

	public void execute() 
	throws Exception{
		File newDir = null;

		Principal caller = null;
		// use the user principal saved in the map wrapper, else the
		// given principal.
		caller = (Principal)mapWrapper.getAttribute("user.principal");
		if (caller == null) {
			// first save having this user, saving it... for all saves to use.
			mapWrapper.setAttribute("user.principal", principal);
			caller = principal;
		}
		
		Map map = new LinkedHashMap();
		String success = "no";
		
		try {
			SaveCommand cmd = new SaveCommand();
			// first, add table listeners... they are used when saving the wor.
			cmd.addTableEventListener(
					new CreatePersistentAnnotationTable());
			cmd.addTableEventListener(
					new CreatePersistentDataBindingTable());
			cmd.addTableEventListener(
					new CreatePersistentSelectionTable());
			cmd.addTableEventListener(
					new CreatePersistentDynamicTable());

			// copy data files to the new folder
			if (copyTables) { 
				cmd.addTableEventListener(
						new CopyTableFiles());
			}
			// update the table references of the saved workspace
			if (isNew) {
				cmd.addTableEventListener(new UpdateTablesReferencesFromSaveAs());
			} else {
				cmd.addTableEventListener(new UpdateTablesReferencesFromSave());
			}
			
			if (saveParams) { 
				cmd.addSaveListener(
						new SaveMapWrapperAttributes());
			}
			if (saveDesign) {
				cmd.addSaveListener(
						new CopyProjectProperties());
			}
			if (isNew && saveDeploy) {
				cmd.addSaveListener(
						new CopyDeploymentParameters(principal));
			}
			if (isNew) {
				newDir = generateNewWorkspaceDir();
				newWorkspaceKey = StringUtil.encode(newDir.getName());
				cmd.setWorFile(new File(newDir, newDir.getName()+".WOR"));
				cmd.addSaveListener(new CreateNewProject(principal, name));
				shareTable(newDir.getCanonicalPath(), caller);
				map.put("workspaceKey", newWorkspaceKey);
			} else {
				File existingDir = new File(ServerWorkspaceFactory.get(
						existingWorkspaceKey).getPath());
				File worFile = WorkspaceUtils.getWorFiles(existingDir)[0];
				cmd.setWorFile(worFile);
				cmd.addSaveListener(new RemoveTableReferences());
				cmd.addSaveListener(new ModifyExistingProject());
				newWorkspaceKey= existingWorkspaceKey;

				map.put("workspaceKey", newWorkspaceKey);
			}

			cmd.addSaveListener(
					new VerifyInitialView());
			
			// save the quick themes
			cmd.addSaveListener(
					new SaveSelectionTheme());
			cmd.addSaveListener(
					new UpdateWorkspaceLayersProperties());			
			
			cmd.setMapWrapper(mapWrapper);
			cmd.execute();
			success = "yes";
			
			ServerWorkspaceFactory.get(newWorkspaceKey).getPath();
			WorkspaceUtils.getWorFiles(new File(ServerWorkspaceFactory.get(
					newWorkspaceKey).getPath()))[0].toString();
			// delete the zip and gif files
			WorkspaceUtils.deleteZipAndGifFiles(cmd.getWorFile().getParentFile());
			
			WorkspaceEventDispatcher.getWorkspaceEventDispatcher().dispatch(
					isNew? "new" : "update", newWorkspaceKey);
		} catch (Exception save_e) {
			try {
				if (newDir != null)
					FileUtil.deleteDirectory(newDir.toString());
			} catch (Exception subex) {
				// keep the error found in the save operation.
			}
			throw save_e;
		} finally {
			OperationLogger operationLogger = 
				OperationLogger.getLogger();	
			operationLogger.log("ProjectSave", caller, success, map);
		}
	}
	
	private File generateNewWorkspaceDir() throws IOException{
		String key = StringUtil.decode(mapWrapper.getWorkspace().getKey());
		String s = key;
		// append a number until the key is not used
		int i = 0;
		while (ServerWorkspaceFactory.exist(
				StringUtil.encode(s))) {
			s = key + i;
			i++;
		}

		File dir = new File(Tools.getString("workspacesHome"), s);
		if (!dir.mkdir())
			throw new IOException(
				"Unable to create new folder: " + dir);

		return dir;
	}
	
	/**
	 * Set the flag that decides if the map wrapper attributes are saved.
	 * @param saveParams
	 */
	public void setSaveParams(boolean saveParams) {
		this.saveParams = saveParams;
	}

	public void setSaveDesign(boolean saveDesign) {
		this.saveDesign = saveDesign;
	}

	public void setSaveDeploy(boolean saveDeploy) {
		this.saveDeploy = saveDeploy;
	}

	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setExistingWorkspaceKey(String existingWorkspaceKey) {
		this.existingWorkspaceKey = existingWorkspaceKey;
	}

	public void setCopyTables(boolean copyTables) {
		this.copyTables = copyTables;
	}
	
	public String getNewWorkspaceKey() {
		return newWorkspaceKey;
	}
	
	private void shareTable(String nativePathname, Principal caller)
	throws Exception{
		SharedTable share = new SharedTable(nativePathname);
		share.create(caller);
	}
}

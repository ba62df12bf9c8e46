package com.obbelio.map.navigator.struts;

import com.obbelio.map.db.Project;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.util.MessageResources;
import org.apache.struts.validator.ValidatorForm;

public class SaveForm extends ValidatorForm {	
	private static Log log = LogFactory.getLog(SaveForm.class);
	private String mapInstanceKey = null;
	private String workspaceKey = null;
	private boolean isNew = true;
	private String existingWorkspaceKey = null;
	private String name = null;
	private boolean copyTables = true;
	private boolean saveDesign = true;
	private boolean saveParams = false;
	private boolean saveDeploy = false;
	private String token = null;
	private String baseMapInfo = null;
	
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		
		request.setAttribute(
				"org.apache.struts.action.MESSAGE",
				MessageResources.getMessageResources("com.obbelio.map.navigator.LocalStrings")
				);
		
		ActionErrors errors = super.validate(mapping, request);
		
		/* Only the error of the selected save mode is returned (depending on isNew),
		 * so there will be at most one validation message.
		 */
		ActionErrors errorsToReturn = new ActionErrors();
		if (isNew) {
			if (errors.get("name").hasNext()) {
				errorsToReturn.add("name", (ActionMessage)errors.get("name").next());
			} 
		} else {
			if (errors.get("existingWorkspaceKey").hasNext()) {
				errorsToReturn.add("existingWorkspaceKey", (ActionMessage)errors.get("existingWorkspaceKey").next());
			}
		}
		return errorsToReturn;
	}
	
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		try {		
			// Initialize checkboxes from the request
			MapWrapper mapWrapper = MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), request.getSession()); 
			if (request.getRequestURI().indexOf("/Apply") != -1) {
				if (request.getParameter("copyTables") == null) copyTables = false;
				if (request.getParameter("saveDesign") == null) saveDesign = false;
				if (request.getParameter("saveParams") == null) saveParams = false;
				if (request.getParameter("saveDeploy") == null) saveDeploy = false;
			}
			
			// Initialize list of projects for "existing workspaces" dropdown
			List values = new ArrayList();
			List labels = new ArrayList();
			Principal principal = (Principal)request.getSession().getAttribute("user.principal");
			String[] keys = new String[0];
			for (int i=0; i < keys.length; i++) {
				if (keys[i] == null) continue;
				// Don't add the current workspace - when saving you need to choose a different one
				if (keys[i].equals(mapWrapper.getWorkspace().getKey())) continue;
				if (ServerWorkspaceFactory.get(keys[i]) == null) continue;
				// Don't add projects for which this user doesn't have OWNER permission
				if (Project.checkPermission(
						principal, 
						Permissions.OWNER, 
						StringUtil.decode(keys[i])
						) == false
				) continue;
				labels.add(ServerWorkspaceFactory.get(keys[i]).getTitle());
				values.add(keys[i]);
			}
			request.setAttribute("labels", labels);
			request.setAttribute("values", values);
			
		} catch (Exception e) {
			log.error("", e);
		}
	}
	
	
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return Returns the mapInstanceKey.
	 */
	public String getMapInstanceKey() {
		return mapInstanceKey;
	}
	/**
	 * @param mapInstanceKey The mapInstanceKey to set.
	 */
	public void setMapInstanceKey(String mapInstanceKey) {
		this.mapInstanceKey = mapInstanceKey;
	}
	/**
	 * @return Returns the workspaceKey.
	 */
	public String getWorkspaceKey() {
		return workspaceKey;
	}
	/**
	 * @param workspaceKey The workspaceKey to set.
	 */
	public void setWorkspaceKey(String workspaceKey) {
		this.workspaceKey = workspaceKey;
	}
	/**
	 * @return Returns the isNew.
	 */
	public boolean getIsNew() {
		return isNew;
	}
	/**
	 * @param isNew The isNew to set.
	 */
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
	/**
	 * @return Returns the existingWorkspaceKey.
	 */
	public String getExistingWorkspaceKey() {
		return existingWorkspaceKey;
	}
	/**
	 * @param existingWorkspaceKey The existingWorkspaceKey to set.
	 */
	public void setExistingWorkspaceKey(String existingWorkspaceKey) {
		this.existingWorkspaceKey = existingWorkspaceKey;
	}
	/**
	 * @return Returns the copyTables.
	 */
	public boolean isCopyTables() {
		return copyTables;
	}
	/**
	 * @param copyTables The copyTables to set.
	 */
	public void setCopyTables(boolean copyTables) {
		this.copyTables = copyTables;
	}
	/**
	 * @return Returns the saveDesign.
	 */
	public boolean getSaveDesign() {
		return saveDesign;
	}
	/**
	 * @param saveDesign The saveDesign to set.
	 */
	public void setSaveDesign(boolean saveDesign) {
		this.saveDesign = saveDesign;
	}
	/**
	 * @return Returns the saveParams.
	 */
	public boolean getSaveParams() {
		return saveParams;
	}
	/**
	 * @param saveParams The saveParams to set.
	 */
	public void setSaveParams(boolean saveParams) {
		this.saveParams = saveParams;
	}
	/**
	 * @return Returns the saveDeploy.
	 */
	public boolean getSaveDeploy() {
		return saveDeploy;
	}
	/**
	 * @param saveDeploy The saveDeploy to set.
	 */
	public void setSaveDeploy(boolean saveDeploy) {
		this.saveDeploy = saveDeploy;
	}
	/**
	 * @return Returns the token.
	 */
	public String getToken() {
		return token;
	}
	/**
	 * @param token The token to set.
	 */
	public void setToken(String token) {
		this.token = token;
	}
    public String getBaseMapInfo() {
        return baseMapInfo;
    }
    public void setBaseMapInfo(String baseMapInfo) {
        this.baseMapInfo = baseMapInfo;
    }
}

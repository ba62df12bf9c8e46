package com.obbelio.map.server;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;

import java.util.Locale;

public abstract class AbstractWorkspaceEditorCommand implements Command {
	protected String workspaceKey = null;

	protected String layerID = null;

	protected LayerInterface layer = null;

	protected Workspace workspace = null;

	private String mapInstanceKey = null;

	protected Locale preferredLocale = null;

	/**
	 * @return Returns the preferredLocale.
	 */
	public Locale getPreferredLocale() {
		return preferredLocale;
	}

	/**
	 * @param preferredLocale
	 *            The preferredLocale to set.
	 */
	public void setPreferredLocale(Locale preferredLocale) {
		this.preferredLocale = preferredLocale;
	}

	/**
	 * 
	 * @return la couche passe en arguement
	 */
	public String getLayerID() {
		return layerID;
	}

	/**
	 * @param layerID
	 *            param de la commande
	 */
	public void setLayerID(String layerID) {
		this.layerID = layerID;
	}

	/**
	 * @return le workspaceKey de la view selectionne
	 */
	public String getWorkspaceKey() {
		return workspaceKey;
	}

	/**
	 * @param workspaceKey
	 *            Cle de la view a traiter.
	 */
	public void setWorkspaceKey(String workspaceKey) {
		this.workspaceKey = workspaceKey;
	}

	/**
	 * @return le nom de la couche
	 */
	public String getLayerName() {
		return layer.getName();
	}

	/**
	 * @return le titre du workspace traite.
	 */
	public String getWorkspaceTitle() {
		return workspace.getTitle();
	}

	/**
	 * @return la description du workspace traite.
	 */
	public String getWorkspaceDescription() {
		return workspace.getDescription();
	}

	/**
	 * @return Returns the mapInstanceKey.
	 */
	public String getMapInstanceKey() {
		return mapInstanceKey;
	}

	/**
	 * @param mapInstanceKey
	 *            The mapInstanceKey to set.
	 */
	public void setMapInstanceKey(String mapInstanceKey) {
		this.mapInstanceKey = mapInstanceKey;
	}

	/**
	 * @see com.obbelio.servlets.Command#reset()
	 */
	public void reset() {
	}

	/**
	 * @return le workspace courant
	 */
	public Workspace getWorkspace() {
		return workspace;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}
}

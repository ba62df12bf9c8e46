/*
 * Describes the layers dialog tool to the map tool framework: the constructor fills the inherited
 * settings (message bundle, icon, customizer, capabilities, toolbar), getMapToolClass names the
 * tag class that renders it, and checkConfig gives a workspace default per-button properties.
 */
package com.obbelio.map.tools.layers.client;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.AbstractMapToolInfo;
import com.obbelio.map.tools.layers.ToolsCustomizer;

import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LayersDialogMapToolInfo extends AbstractMapToolInfo {
	private final static Log log = LogFactory.getLog(LayersDialogMapToolInfo.class);

	public LayersDialogMapToolInfo() {
		// le chemin vers le fichier de messages
		bundleName = "com.obbelio.map.tools.layers.client.layers";
		// le chemin vers l'icône relatif à WebContent/ (DefaultWorkspace.Dir)
		iconPath = "js/openlayers/skin/base/images/tools/layers.gif";
		customizerClass = ToolsCustomizer.class;
		canDisplayLayers = true;
		canDisplayThemes = true;
		canSearchAttributes = false;
		canDisplayAttributes = false;
		canEditAttributes = false;
		name = "layers";
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		toolbar = "tools";
	}

	/**
	 * C'est la classe de l'outil Web associé à cette action cartographique.
	 * 
	 * @return Class
	 */
	@Override
	public Class getMapToolClass() {
		return LayersDialogToolTag.class;
	}

	/**
	 * For each name in the comma-separated Config entry layerControl.tools.default, sets the
	 * workspace property <this class name>.tool.<name> to "true" only when it is absent, so values
	 * already chosen are kept; with "a,,b" and a already "false", only b is written, because
	 * StringTokenizer skips the empty token. Properties are saved even when nothing changed, and
	 * any failure (unknown workspace, missing bundle or key) is only logged.
	 */
	@Override
	public void checkConfig(String workspaceKey) {
		try {
			Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
			ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.layers.Config");
			String defaultButtons = rb.getString("layerControl.tools.default");
			String name = LayersDialogMapToolInfo.class.getName();
			StringTokenizer st = new StringTokenizer(defaultButtons, ",");
			while (st.hasMoreTokens()) {
				String button = st.nextToken();
				if (workspace.getProperty(name + ".tool." + button) == null) {
					workspace.setProperty(name + ".tool." + button, "true");
				}
			}
			workspace.saveProperties();
		} catch (Exception e) {
			log.error("", e);
		}

	}
}

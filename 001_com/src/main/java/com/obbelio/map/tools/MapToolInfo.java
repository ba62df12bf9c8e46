package com.obbelio.map.tools;

import com.obbelio.map.om.Workspace;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <p>Map Tool Information contains the informations needed to build
 * a map tool.</p>
 *
 * @see AbstractMapToolInfo
 */
public interface MapToolInfo {
	
	/**
	 * In AbstractMapToolInfo, the locale must be set before the first getResourceBundle call,
	 * because the bundle is cached.
	 */
	void setLocale(Locale loc);
	Locale getLocale();
	ResourceBundle getResourceBundle();
	
	String getName();
	
	String getDisplayName();
	
	String getIconPath();
	
	String getDescription();
	
	String getHelpText();
	
	String getTooltipText();
		
	/**
	 * AbstractMapToolInfo.equals compares infos by the identity of this class.
	 */
	Class getMapToolClass();
	
	void checkConfig(String workspaceKey);
	
	/**
	 * Return the class that will be use
	 * to configure this tool.  Return null if there is no
	 * customizer for this tool.
	 */
	public Class getCustomizerClass ();
	
	public boolean canSearchAttributes();
	public boolean canDisplayAttributes();
	public boolean canDisplayLayers();
	public boolean canDisplayThemes();
	public boolean isCanBeUsedInAdvancedNavigator();
	public boolean isCanBeUsedInBaseNavigator();
	/**
	 * @return the toolbar name
	 * Used for automatic toolbar button configure.
	 * use "" for toolbar alone
	 */
	public String getToolbar();
	public boolean isGroupable();
	public boolean isAuto();  
	public boolean isCustom();  
	public boolean isStateFull();  
	public boolean isHide();
	
	public String getPath ();
	
	public String getBundleJSON();
	
	public String getDisplayClass();
	
	/**
	 * Editability is decided per workspace, not per tool instance.
	 */
	public boolean isCanEditTool(Workspace workspace);
}

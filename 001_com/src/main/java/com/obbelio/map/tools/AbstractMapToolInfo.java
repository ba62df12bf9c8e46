/*
 * Base for tool descriptors whose visible texts come from a resource bundle, looked up by the tool
 * name plus a fixed suffix, with a fallback value when a key or the bundle is missing. The bundle
 * is loaded once, lazily, for the locale held at that moment, so setLocale has to come before the
 * first text lookup. Capability flags are protected fields that subclasses set and the getters
 * only report. Two descriptors are equal when getMapToolClass returns the same class.
 */
package com.obbelio.map.tools;

import com.obbelio.map.om.Workspace;
import com.obbelio.util.Tools;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract Map Tool Info can be used as base class by tool developers.  <b>This class is public, to be seen by client code.</b><br>
 */
public abstract class AbstractMapToolInfo implements MapToolInfo {
	private static final Log log = LogFactory.getLog(AbstractMapToolInfo.class);
	/**
	 * Suffixes appended to name to form bundle keys, so name "zoomIn" reads "zoomIn.displayName";
	 * they are protected and non-final, so subclasses can change them.
	 */
	protected String DISPLAY_NAME = ".displayName";
	protected String HELP_TEXT = ".help.text";
	protected String SHORT_DESCRIPTION = ".shortDescription";

	protected Locale locale = Tools.getDefaultLocale();
	protected String name;
	protected String iconPath =  "" ;	
	private ResourceBundle rb;
	protected String bundleName;
	protected Class customizerClass  = null;

	protected boolean canDisplayLayers = false;
	protected boolean canDisplayThemes = false;	
	protected boolean canSearchAttributes = false;
	protected boolean canDisplayAttributes = false;
	protected boolean canEditAttributes = false;
	protected boolean groupable = true;
	protected boolean canBeUsedInBaseNavigator = true;
	protected boolean canBeUsedInAdvancedNavigator = true;
	
	protected String toolbar = null;
	protected boolean auto = false; //to disable manual activation
	
	protected boolean custom = false;
	
	protected boolean stateFull = true;
	protected boolean hide = false;  //hide tool instances from automatic inclusion

	public boolean isStateFull() {
		return stateFull;
	}
	
	public ResourceBundle getResourceBundle(){
		// Once rb is set, later changes to locale or bundleName are ignored.
		if (rb==null) {
			if (this.bundleName == null){
				// With no explicit bundle name, the bundle sits in the subclass's package: class
				// a.b.ZoomMapToolInfo uses "a.b.LocaleStrings".
				String s = getClass().getName();
				bundleName = s.substring (0,s.lastIndexOf ('.'))+".LocaleStrings";
			}
			// ResourceBundle.getBundle throws MissingResourceException if no bundle exists, and
			// the text getters below catch it and return their fallbacks.
			rb = ResourceBundle.getBundle(bundleName, locale);
		}
		return rb;
	}

	/**
	 * Set the locale of this object.  This must be set before getResourceBundle is called.
	 *
	 * @param loc
	 */
	public final void setLocale(Locale loc){
		locale = loc;
	}

	/**
	 * Get the locale of this object
	 *
	 * @return The locale this object was localized to
	 */
	public final Locale getLocale() {
		return locale;
	}

	public String getName() {
		return name;
	}

	public String getClazzName() {
		return this.getClass().getName();
	}

	public String getDisplayName() {
		try {
			return getResourceBundle().getString(name+DISPLAY_NAME);
		}
		catch(Exception e) {
			return "BUNDLE ERROR";
		}
	}

	public String getTooltipText() {
		try {
			// Unlike the other keys, the tooltip key puts the name after a "tooltiptext." prefix,
			// and a missing key yields null instead of an error string.
			return getResourceBundle().getString("tooltiptext." + name);
		}
		catch(Exception e) {
			return null;
		}
	}

	
	public String getDescription() {
		try {
			return getResourceBundle().getString(name+SHORT_DESCRIPTION);
		}
		catch(Exception e) {
			return "BUNDLE ERROR: " + this.getClass().getName();
		}
	}

	public String getIconPath() {
		return iconPath;
	}

	public void checkConfig(String workspaceKey) {
		//Do nothing by default.
	}

	public Class getCustomizerClass (){
		return customizerClass;
	}

	public boolean canSearchAttributes() {
		return canSearchAttributes;
	}

	public boolean canDisplayAttributes() {
		return canDisplayAttributes;
	}

	public boolean canDisplayThemes() {
		return canDisplayThemes;
	}
	public boolean canDisplayLayers() {
		return canDisplayLayers;
	}

	public String getHelpText() {
		String sReturn = "";
		try {
			sReturn = getResourceBundle().getString(name+HELP_TEXT);
		}
		catch(Exception e) {
			sReturn = "BUNDLE ERROR: " + this.getClass().getName();
		}
		return sReturn;
	}

	
	public boolean isGroupable (){
		return groupable;
	}
	public boolean isCanBeUsedInAdvancedNavigator() {
		return canBeUsedInAdvancedNavigator;
	}
	public boolean isCanBeUsedInBaseNavigator() {
		return canBeUsedInBaseNavigator;
	}
	
	public String getToolbar() {
		return toolbar;
	}

	public boolean isAuto() {
		return auto;
	}

	public boolean isCustom() {
		return custom;
	}

	public String getPath() {
		return this.getClass().getName();
	}
	
	public String getBundleJSON() {
		ResourceBundle resourceBundle = this.getResourceBundle();
		String json = "{";
    
		for (String a : resourceBundle.keySet()) {
			// A comma is added only after the first entry, whose text already makes the string
			// longer than two characters.
			if (json.length() > 2) {
				json += ", ";
			}
			// Double quotes in values become \" while keys and all other characters go in
			// unchanged.
			json += "\"" + a + "\": \"" + resourceBundle.getString(a).replaceAll("\\\"", "\\\\\"") + "\"";
		}
  
		json += "}";
		return json;
	}
	
	public String getDisplayClass() {
		// For example, name "zoomIn" gives "olButton ObbelioTool_zoomIn_".
		return "olButton ObbelioTool_" + this.getName() + "_";
	}
	
	
	public boolean isHide() { return hide; }
	
	public boolean canEditAttributes() {
		return this.canEditAttributes;
	}
	
	public boolean isCanEditTool(Workspace workspace) {
		// Reads the workspace property "<full class name>.window.editable" and is false when it is
		// absent or is anything other than "true" in any letter case.
		return Boolean.parseBoolean(workspace.getProperty(this.getClass().getName() + ".window.editable", "false"));
	}
	
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof AbstractMapToolInfo)) {
			return false;
		} else {
			AbstractMapToolInfo other = (AbstractMapToolInfo) obj;
			// Compares Class objects by identity, so two descriptors for the same tool class are
			// equal even when their other fields differ.
			return other.getMapToolClass() == this.getMapToolClass();
		}
	}
}

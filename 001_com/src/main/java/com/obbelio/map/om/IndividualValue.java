/*
 * Describes an individual-value theme: a list of value names, a default visual description and a
 * vary setting, plus a localized theme name built from the theme column. Each instance, whether
 * constructed or cloned, draws a new id from a shared static counter, and toString shows that id.
 */
package com.obbelio.map.om;

import com.obbelio.map.tools.display.ToolConfig;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class IndividualValue extends AbstractThemeLayer {
	// SERIAL: Check wether the structure of the class stays the same.
	static final long serialVersionUID = -467825960457711987L;

	/**
	 * Shared by all instances; the constructor and clone each take its current value and then
	 * increment it.
	 */
	static transient int counter = 0;
	transient int id = 0;

	private Vector names = new Vector();
	private VisualDescription defautVisualDescription;
	private int others = 0;

	private transient boolean beenSet = false;

	private boolean isVisible = true;
	
	private String vary = null;

	public IndividualValue() {
		id = counter++;
	}
	
	public String createThemeName(Locale locale, Workspace workspace) {
		if(locale == null) {
    		locale = this.getDefaultLocale();
    	}
    	// The prefix is a MessageFormat pattern; the theme column's alias fills argument {0}, or
    	// the column name when no non-empty alias is found.
    	ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString",locale);
    	String prefix = rb.getString("layer.prefix.individualValue");
    	LayerInterface parent = this.getParent();
        //Use Alias instead of ColumnName
		String columName = this.getThemeColumn();
        int layerID = parent.getLayerID();
    	String alias = null;
		if (workspace != null){
			alias = ToolConfig.getAlias(columName, layerID, workspace);
		}
		if (alias != null && alias.length()>0){		
			columName = alias;
		}
        MessageFormat mf = new MessageFormat(prefix);
        Object testArgs[] = { columName };
        return mf.format(testArgs);
    }
	
	/**
	 * Returns the live vector, so changes made by the caller alter this theme's names.
	 */
	public Vector getNames() {
		return names;
	}

	public VisualDescription getDefautVisualDescription() {
		return defautVisualDescription;
	}

	
	public void setDefautVisualDescription(VisualDescription visualDescription) {
		this.defautVisualDescription = visualDescription;
	}

	/**
	 * Appends without checking for duplicates.
	 */
	public void addName(String name) {
		names.addElement(name);
	}

	public Object clone() throws CloneNotSupportedException {
	    IndividualValue iv = (IndividualValue) super.clone();
	    iv.id = counter++;
	    // The clone gets its own vector, so names added later to either copy do not appear in the
	    // other, though the elements themselves are shared.
	    iv.names = (Vector) names.clone();

		VisualDescription vd = this.getDefautVisualDescription();
		if (vd != null) {
			iv.defautVisualDescription = (VisualDescription) vd.clone();
		}
		// The legend is cloned without a null check, so it must be set before clone is called.
		iv.legend = (Legend) legend.clone();

		if (zoomRange != null) {
			iv.zoomRange = (ZoomRange) zoomRange.clone();
		}
		return iv;
	}

	public String toString() {
		return getClass().getName() + "[" + id + "]";
	}	

	public String getVary() {
		return vary;
	}
	
	public void setVary(String v) {
		this.vary = v;
	}
}

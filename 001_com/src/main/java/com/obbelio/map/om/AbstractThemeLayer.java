package com.obbelio.map.om;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public abstract class AbstractThemeLayer extends AbstractLayer
                                         implements ThemeLayer {
	protected Vector themeColumns = new Vector();
	protected int themeColumnCount;

	String window;

	protected LayerInterface parent;
	protected String themeName;
	protected boolean noZero;
	protected Object theme;

	abstract public String createThemeName(Locale l, Workspace w);

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o) {
		// Only another AbstractThemeLayer with the same id is equal, whereas AbstractLayer.equals
		// accepts this theme for a plain layer with that id.
		return (o instanceof AbstractThemeLayer) && 
			getLayerID() == ((LayerInterface)o).getLayerID();
	}

	/**
	 * The first created name is cached; later locales and workspaces are ignored until
	 * setThemeName replaces it.
	 */
	public String getThemeName(Locale locale, Workspace workspace) {
		if (themeName != null) {
			return themeName;
		}
		themeName = createThemeName(locale, workspace);
		return themeName;
	}
	
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Passes no workspace, so no column aliases can be looked up.
	 */
	public String getThemeName(Locale locale) {
		return getThemeName(locale, null);
	}

	/**
	 * The display name is the theme name in the default locale.
	 */
	public String getName() {
		return getName(getDefaultLocale());
	}

	public String getName(Locale locale) {
		return getThemeName(locale);
	}

	/**
	 * Getter for property parent.
	 * @return Value of property parent.
	 */
	public LayerInterface getParent() {
		return parent;
	}

	/**
	 * Setter for property parent.
	 * @param group New value of property parent.
	 */
	public void setParent(LayerInterface group) {
		parent = group;
	}

	/**
	 * Getter for property themeName.
	 * @return Value of property themeName.
	 */
	public String getThemeName() {
		return themeName;
	}

	/**
	 * Setter for property themeName.
	 * @param themeName New value of property themeName.
	 */
	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	public void addThemeColumn(String column) {
		themeColumns.addElement(column);
	}

	public void removeThemeColumn(String column) {
		themeColumns.removeElement(column);
	}

	public Enumeration getThemeColumns() {
		return themeColumns.elements();
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when no column has been added.
	 */
	public String getThemeColumn() {
		//it should never be null, dont verify the empty list.
		return (String)themeColumns.elementAt(0);
	}

	/**
	 * Replaces the first column, or adds it when the list is empty; other columns keep their
	 * places.
	 */
	public void setThemeColumn(String columnName) {
		if (themeColumns.size() > 0) {
			themeColumns.removeElementAt(0);
			themeColumns.insertElementAt(columnName, 0);
		} else {
			themeColumns.insertElementAt(columnName, 0);
		}

	}

	public int getThemeColumnCount() {
		return themeColumns.size();
	}

	/**
	 * Getter for property noZero.
	 * @return Value of property noZero.
	 */
	public boolean getNoZero() {
		return noZero;
	}

	/**
	 * Setter for property noZero.
	 * @param noZero New value of property noZero.
	 */
	public void setNoZero(boolean noZero) {
		this.noZero = noZero;
	}

	/**
	 * Getter for property theme.
	 * @return Value of property theme.
	 */
	public Object getTheme() {
		return theme;
	}

	/**
	 * Setter for property theme.
	 * @param theme New value of property theme.
	 */
	public void setTheme(Object theme) {
		this.theme = theme;
	}

	/**
	 * Getter for property window.
	 * @return Value of property window.
	 */
	public String getWindow() {
		return window;
	}

	/**
	 * Setter for property window.
	 * @param window New value of property window.
	 */
	public void setWindow(String window) {
		this.window = window;
	}

	/**
	 * Returns a copy, so changes to the array do not touch the column list.
	 */
	public String[] getThemeColumnsNames() {
		String[] colz = new String[themeColumns.size()];
		themeColumns.copyInto(colz);
		return colz;
	}
}

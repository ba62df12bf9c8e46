package com.obbelio.map.om;

/**
 * A wrapper to store PROJ references and default properties of the MapInfo Coordinate System.
*/
public class CoordSysWrapper implements Comparable {

	/**
	 * CoordSysName part of value "name" in the ini files.
	 */
	private String name;
	
	/**
	 * Spatial Reference System of the projection.
	 */
	private String srs;	

	/**
	 * CoordSysName part of id key in the ini files.
	 */
	private String group = "";

	/**
	 * Text used to build the Projection string 
	 * by the CoordSysFactory.
	 */
	private String mapBasicString;

	/**
	 * The PROJ description of the projection.
	 */
	private String prj;

	/**
	 * Leaves group as the empty string and every other field null.
	 */
	public CoordSysWrapper() {}
	
	/**
	 * Full constructor for the CoordSys Wrapper.
	 * @param name row name and in the name representation key.
	 * @param group first the group representation key.
	 * @param prj the projection in Proj format.
	 * @param mapBasicString the mapbasic string.
	 */
	public CoordSysWrapper(String name, String group, String prj, String mapBasicString) {
		// srs is not among the arguments and stays null.
		this.name = name;
		this.group = group;
		this.prj = prj;
		this.mapBasicString = mapBasicString;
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
	 * @return Returns the srs.
	 */
	public String getSrs() {
		return srs;
	}
	/**
	 * @param srs The srs to set.
	 */
	public void setSrs(String srs) {
		this.srs = srs;
	}
	/**
	 * @return Returns the group.
	 */
	public String getGroup() {
		return group;
	}
	/**
	 * @param group The group to set.
	 */
	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * @return Returns the mapBasicString.
	 */
	public String getMapBasicString() {
		return mapBasicString;
	}
	/**
	 * @param mapBasicString The mapBasicString to set.
	 */
	public void setMapBasicString(String mapBasicString) {
		this.mapBasicString = mapBasicString;
	}

	/**
	 * @return Returns the prj.
	 */
	public String getPrj() {
		return prj;
	}
	/**
	 * @param prj The prj to set.
	 */
	public void setPrj(String prj) {
		this.prj = prj;
	}

	/**
	 * @return the group and the name, separated by " : ".
	 */
	public String getDisplayValue() {
		// A null part prints as "null". With the default empty group, name Lat/Long gives " :
		// Lat/Long".
		return group + " : " + name;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(Object)
	 */
	public int compareTo(Object coordSysWrapper) {
		// Orders by trimmed display text, so by group then name, case-sensitive. An empty group
		// trims to ": name", and since ':' sorts before letters those entries come first. A
		// non-CoordSysWrapper argument throws ClassCastException.
		return getDisplayValue().trim().compareTo( ((CoordSysWrapper)coordSysWrapper).getDisplayValue().trim() );
	}

}

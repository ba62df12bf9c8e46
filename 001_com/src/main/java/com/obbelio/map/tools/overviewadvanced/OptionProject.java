/*
 * Holds one selectable project: the first and second entries of a project pair, and whether the
 * first equals the selected project key.
 */
package com.obbelio.map.tools.overviewadvanced;

public class OptionProject {

	private String key;
	private String keyEncoded;
	private boolean selected;
	
	OptionProject(String[] project, String selectedProject){
		this.key = project[0];
		this.keyEncoded = project[1];
		
		this.selected = (key.equals(selectedProject));
	}

	public boolean isSelected() {return selected;}
	public String getKey() {return key;}
	public String getKeyEncoded() {return keyEncoded;}

}

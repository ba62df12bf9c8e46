/*
 * Holds one data-visualisation theme class: a description, a visual description and a count, all
 * set once through the full constructor and read back through getters, with no setters.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.VisualDescription;

/**
* <p>Description: Use to create ThemeClass for dataviz</p>
*/
public class ThemeClass {
	private String description; 
	private VisualDescription visualDescription; 
	private int count = 0;
	public ThemeClass() {}
	
	public ThemeClass(String description, VisualDescription visualDescription, int count) {
		this.description = description;
		this.visualDescription = visualDescription;
		this.count = count;	
	}
	
	public String getDescription() {return this.description;}
	public VisualDescription getVisualDescription(){return this.visualDescription;}
	public int getCount(){return this.count;}
}

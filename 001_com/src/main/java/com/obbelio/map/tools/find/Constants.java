/*
 * Holds the key fragments that FindObjectsFactory joins into workspace property names, e.g. find_0
 * plus zoom gives find_0zoom, along with the suffixes for tab name, active flag and description.
 */
package com.obbelio.map.tools.find;

public interface Constants {
	public static final String FIND = "find";
	public static final String ZOOM = "zoom";
	public static final String RENDITION = "rendition";
	public static final String SEARCH_ELEMENT_ID = "searchElementID";
	public static final String TYPE_DESCRIPTION = ".type.description";
	public static final String ACTIVE = "active";
	public static final String BUTTON_LABEL = "buttonLabel";
	public static final String DISTANCE_UNIT = "distanceUnit";
	public static final String TAB_NAME = "tabName";
	
}

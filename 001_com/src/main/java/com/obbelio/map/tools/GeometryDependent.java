package com.obbelio.map.tools;

/**
 * Indicates the default geometry a tool works well with.
 * 
 */
public interface GeometryDependent {

	/**
	 * Interface fields are implicitly public, static and final.
	 */
	int DEFAULT_GEOMETRY = 0;
	
	int getGeometryType();
	void setGeometryType(int newValue);	
}

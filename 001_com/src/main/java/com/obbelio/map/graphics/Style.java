package com.obbelio.map.graphics;

/**
 * Lazily created singleton holding the style codes 1 through 78.
 */
public class Style {

	//
	// Class used to initialize all possible styles
	//
	
	private static Style instance = null;
	
	private int[] styles = new int [78];
	
	
	
	protected Style() {
		//store all possible styles in array
		for (int m = 0; m < 78; m++) {
			styles[m] = m + 1; 
		}
		
	}//end default constructor

	public static Style instance() {
		if (instance == null)
			instance = new Style();
		return instance;
	}

/**
 * Returns the shared array itself, so a caller's writes are seen by every other caller.
 */
public int[] getStyle() {
	return styles;
}
	

}

/*
 * Builds arrays of int colours sampled from a ColorCard grid. createColorArray picks a palette
 * from a type name that is compared without regard to case. Each create method gets a 36-entry
 * base palette from buildBaseColors and repeats it until the requested length is filled. The base
 * palette pairs each of 12 column indexes with each of 3 row indexes. getColor turns an index pair
 * into the pixel position it samples.
 */
package com.obbelio.map.tools.themes.server;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Selects n colors from a fixed color card.
 */
public class ColorFactory {
	private static final Log log = LogFactory.getLog(ColorFactory.class);
	private static final int GENERAL = 1;
	private static final int LIGHT = 2;
	private static final int DARK = 3;
	/**
	 * Column indexes in palette order for the general palette; column2 gives the column order for
	 * the light and dark palettes.
	 */
	private int[] column = {4,6,8,5,9,7,10,12,14,15,11,13};
	private int[] column2 = {1,7,11,15,4,9,13,2,6,10,14,8};
	/**
	 * Row indexes for each palette type. Each array holds three rows, and three rows times twelve
	 * columns gives the 36 base colours.
	 */
	private int[] general = {0,8,11};
	private int[] light = {2,4,6};
	private int[] dark = {12,0,14};

	/**
	 * Any type other than LIGHT or DARK, ignoring case, yields the general palette; a null type
	 * throws NullPointerException.
	 */
	public int[] createColorArray(String colorType, int elements) throws Exception {
		if (colorType.equalsIgnoreCase("LIGHT")) {
			return createLightColorArray(elements);
		} else if (colorType.equalsIgnoreCase("DARK")) {
			return createDarkColorArray(elements);
		} else {
			return createGeneralColorArray(elements);
		}
	}

	public int[] createGeneralColorArray(int elements) throws Exception {
		int colors[] = new int[elements];
		int[] baseColors = buildBaseColors(GENERAL);
		// Integer division gives the number of passes over the 36 base colours. For example, 40
		// elements give 40/36+1 = 2 passes and 72 slots; slots 0..39 are written, so entries
		// 36..39 repeat base colours 0..3. count keeps rising past the array end, and the guard
		// skips those writes.
		double cycle = (elements/36)+1;
		int count = 0;
		for (int i=0;i<cycle;i++) {
			for (int j=0;j<baseColors.length;j++) {
				if (count<colors.length) {
					colors[count] = baseColors[j];
				}
				count++;
			}
		}		
		return colors;
	}

	public int[] createLightColorArray(int elements) throws Exception {
		int colors[] = new int[elements];
		int[] baseColors = buildBaseColors(LIGHT);
		double cycle = (elements/36)+1;
		int count = 0;
		for (int i=0;i<cycle;i++) {
			for (int j=0;j<baseColors.length;j++) {
				if (count<colors.length) {
					colors[count] = baseColors[j];
				}
				count++;
			}
		}		
		return colors;
	}

	public int[] createDarkColorArray(int elements) {
		int colors[] = new int[elements];
		int[] baseColors = buildBaseColors(DARK);
		double cycle = (elements/36)+1;
		int count = 0;
		for (int i=0;i<cycle;i++) {
			for (int j=0;j<baseColors.length;j++) {
				if (count<colors.length) {
					colors[count] = baseColors[j];
				}
				count++;
			}
		}		
		return colors;
	}

	private int[] buildBaseColors(int type) {		
		// The row loop uses general.length for every type, so light and dark must also hold three
		// rows to fill exactly 36 entries.
		int[] colors = new int[36];
		int k = 0;
		if (type==LIGHT) {
			for (int i=0;i<general.length;i++) {
				for (int j=0;j<column.length;j++) {
					colors[k] = getColor(column2[j], light[i]);
					k++;
				}
			}
		} else if (type==DARK) {
			for (int i=0;i<general.length;i++) {
				for (int j=0;j<column.length;j++) {
					colors[k] = getColor(column2[j], dark[i]);
					k++;
				}
			}			
		} else {
			for (int i=0;i<general.length;i++) {
				for (int j=0;j<column.length;j++) {
					colors[k] = getColor(column[j], general[i]);
					k++;
				}
			}
		}
		return colors;
	}
	
	/**
	 * Returns the color of the given cell of the color card.
	 */
	private int getColor(int x, int y) {
		ColorCard cc = new ColorCard();
		// Maps a cell index to the pixel at offset 6 within an 11-pixel step; for example, column
		// 4, row 0 samples (50, 6). A new ColorCard is made for each of the 36 lookups.
		return cc.getColor((x*11)+6, (y*11)+6);
	}
	
	public static void main(String[] args) {
		try {
			ColorFactory cf = new ColorFactory();
			// 138 colours need 138/36+1 = 4 passes, giving 144 slots of which 138 are filled; the
			// resulting array is discarded.
			cf.createGeneralColorArray(138);
		} catch (Exception e) {
			log.error(e);
		}
	}
}

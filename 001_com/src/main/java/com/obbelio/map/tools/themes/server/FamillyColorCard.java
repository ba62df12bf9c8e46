/*
 * Holds twelve two-colour pairs used as gradient end points, and hands one out by a numeric
 * position or returns a fixed default pair.
 */
package com.obbelio.map.tools.themes.server;

/**
 * FamillyColorCard, used to return a familly of colors.
 */
public class FamillyColorCard
{
	private int[] DEFAULT_RED_GREY = {15197159,16711680};
	private int[] DARK_YELLOW_BLUE = {255,16776960};
	private int[] DARK_RED_GREEN = {33280,16711680};
	private int[] DARKLIGHT_GREY = {15197159, 8684164};
	private int[] DARKLIGHT_GREEN = {15728598, 33280};
	private int[] DARKLIGHT_RED = {16765910,16711680};
	private int[] LIGHT_RED_GREEN = {65280, 16745092};
	private int[] DARKLIGHT_PURPLE = {16765935, 8650884};
	private int[] DARKLIGHT_BLUE = {14090239, 255};
	private int[] DARK_RED_BLUE = {255, 16711680};
	private int[] LIGHT_YELLOW_BLUE = {8716287, 16777026};
	private int[] LIGHT_RED_BLUE = {8684287, 16745092};
	/**
	 * The order in this array, not the field names, decides which pair an index returns.
	 */
	private int[][] familly = {DARKLIGHT_GREY, DARKLIGHT_PURPLE, DARKLIGHT_BLUE, DARKLIGHT_GREEN, DARKLIGHT_RED, DEFAULT_RED_GREY,
							  LIGHT_RED_BLUE, DARK_RED_BLUE, DARK_YELLOW_BLUE, LIGHT_YELLOW_BLUE, LIGHT_RED_GREEN, DARK_RED_GREEN};

	/**
	 * Method getFamillyColor, return a familly of two colors for a gradien
	 * 
	 * @return int[]
	 */
	public int[] getFamillyColor(int x)
	{
		// x/17 is integer division done before the rounding, so the index is x/17 truncated. x
		// from 0 to 203 maps onto the twelve pairs, and x must stay in that range. For example,
		// x=40 gives index 2, DARKLIGHT_BLUE.
		int colors = Math.round(x/17);
    	return familly[colors];
	}

	public int[] getDefaultFamilly()
	{
		return DEFAULT_RED_GREY;
	}

}

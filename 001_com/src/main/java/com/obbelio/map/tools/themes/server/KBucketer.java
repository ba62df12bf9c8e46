/*
 * Constant codes for how a theme splits values into buckets. LoadThemeForModificationCommand
 * implements this interface to use CUSTOM, INDIVIDUAL and PROPORTIONAL directly.
 */
package com.obbelio.map.tools.themes.server;

/**
 * KBucketer.java
 *
 * Defines constants describing different ranged theme distribution types.
 */
public interface KBucketer {
	
	public static final int DISTRIBUTION_TYPE_EQUAL_RANGES = 0;
	public static final int DISTRIBUTION_TYPE_EQUAL_COUNT = 1;
	public static final int DISTRIBUTION_TYPE_STANDARD_DEVIATION = 2;
	public static final int DISTRIBUTION_TYPE_OBBELIO = 99;
	public static final int DISTRIBUTION_TYPE_CUSTOM = 100;
	public static final int DISTRIBUTION_TYPE_INDIVIDUAL = 101;
	public static final int DISTRIBUTION_TYPE_PROPORTIONAL = 102;
	
}

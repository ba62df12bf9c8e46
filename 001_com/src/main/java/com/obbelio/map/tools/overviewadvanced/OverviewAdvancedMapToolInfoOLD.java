/*
 * Declares an empty class whose qualified name prefixes tool property keys.
 */
package com.obbelio.map.tools.overviewadvanced;

public class OverviewAdvancedMapToolInfoOLD {
	
}

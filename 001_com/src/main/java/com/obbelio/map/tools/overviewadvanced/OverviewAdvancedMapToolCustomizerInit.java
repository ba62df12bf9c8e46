/*
 * Declares a Struts action with no members of its own.
 */
package com.obbelio.map.tools.overviewadvanced;

import org.apache.struts.action.Action;

public class OverviewAdvancedMapToolCustomizerInit extends Action{
	
}

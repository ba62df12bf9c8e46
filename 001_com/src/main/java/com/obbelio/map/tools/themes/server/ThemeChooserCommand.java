/*
 * Derives a default theme type from the value type held in a ThematicInfos, writing it back into
 * that same object. The infos must be set before execute, as isReadyToCallExecute checks.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.servlets.Command;

public class ThemeChooserCommand implements Command {
	private ThematicInfos themeInfos = null;

	public ThemeChooserCommand() {
	}//ThemeChooserCommand

	//@see com.obbelio.servlets.Command#execute()
	public void execute() throws Exception {
		// Definition of the default theme type.
		String valueType = themeInfos.getValueType();
		// Matching is case-insensitive; a value type other than the three leaves the theme type as
		// it was, and the value type must be non-null because it is dereferenced here.
		if (valueType.equalsIgnoreCase("Alpha"))
			themeInfos.setThemeType("Individual");
		else if (valueType.equalsIgnoreCase("Relative"))
			themeInfos.setThemeType("Continous");
		else if (valueType.equalsIgnoreCase("Absolute"))
			themeInfos.setThemeType("Classified");
	}//execute

	//@see com.obbelio.servlets.Command#isReadyToCallExecute()
	public boolean isReadyToCallExecute() {
		if (themeInfos != null) {
			return true;
		}
		return false;
	}//isReadyToCallExecute

	//@see com.obbelio.servlets.Command#reset()
	public void reset() {
	}//reset

	public ThematicInfos getThemeInfos() {
		return themeInfos;
	}//getThemeInfos

	public void setThemeInfos(ThematicInfos themeInfos) {
		this.themeInfos = themeInfos;
	}//setThemeInfos

}//ThemeChooserCommand

/*
 * Describes the rule map tool: the constructor sets its bundle, icon, name, toolbar and navigator
 * flags, and RuleToolTag is always its tag class.
 */
package com.obbelio.map.tools.rule;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class RuleMapToolInfo extends AbstractMapToolInfo {

	public RuleMapToolInfo() {
		super();
		bundleName = "com.obbelio.map.tools.rule.client.rule";
		iconPath = "js/openlayers/skin/base/images/tools/regle.gif";
		name = "rule";
        canBeUsedInBaseNavigator = false;
        canBeUsedInAdvancedNavigator = true;
        toolbar = "tools";
	}
	
	@Override
	public Class getMapToolClass() {
		return RuleToolTag.class;
	}

}

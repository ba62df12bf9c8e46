/*
 * Defines the select-by-point map control, whose selection mode comes from the workspace's saved
 * pop property for this tool.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SelectByPointToolTag
 */
public class SelectByPointToolTag extends AbstractMapTool {
  /** Logger */
  final private static Log log = LogFactory.getLog(SelectByPointToolTag.class);

  @Override
  public String getOLControlName() {
    return "Obbelio.Control.Select";
  }

  @Override
  public String getOLControlInitObject() {
    Workspace workspace = getWorkspace();
    // A value of "pop" in any letter case selects TYPE_CHOOSE; any other value, including an
    // absent one, gives TYPE_SIMPLE.
    String pop = workspace.getProperty("tool." + SelectByPointMapToolInfo.class.getName() + ".pop");
    String sReturn = "{"+
            " displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," +
            "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "," +
            "title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ",";

    if ("pop".equalsIgnoreCase(pop)) {
      // The type is emitted unquoted, as selectType:Obbelio.Control.Select.TYPE_CHOOSE, so the
      // browser resolves it as a constant on the control class.
      sReturn += "selectType:" + getOLControlName() + ".TYPE_CHOOSE";
    } else {
      sReturn += "selectType:" + getOLControlName() + ".TYPE_SIMPLE";
    }
    sReturn += " }";
    return sReturn;
  }
}

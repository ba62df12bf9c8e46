package com.obbelio.map.tools.annotation;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AnnotationToolTag create the control for the OpenLayers map.
 *
 */
public class AnnotationToolTag
    extends AbstractMapTool {

  /** Logger. */
  private static final Log log = LogFactory.getLog(AnnotationToolTag.class);

  /**
   * Constructor.
   *
   */
  public AnnotationToolTag() {
    super();
  }

  public String getOLControlName() {
    // Name of the client-side control class that handles the button.
    return "Obbelio.Control.Generic.SimpleClickButton";
  }

  /**
   * Builds a JavaScript object literal. Tooltip, display class and name are quoted as JSON
   * strings. Clicking opens a 350x400 window at 100,100 on the add.do page relative to baseHREF.
   */
  public String getOLControlInitObject() {
    StringBuilder sb = new StringBuilder();
    sb.append("{title: ").
       append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).
       append(", ").
       append("displayClass: ").
       append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).
       append(", ").
       append("id: ").
       append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).
       append(", ").
       append("windowsParams: 'top=100,left=100,width=350,height=400', ").
       append("url: baseHREF+'ui/custom/navigator/js/annotation/add.do', ").
       append("addParam: true}");
    return sb.toString();
  }

}

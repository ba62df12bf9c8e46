/*
 * Defines a map toolbar button whose click sends the window to the logout action instead of
 * opening a popup. Its init object carries an action function that reads the map instance key and
 * the map width and height from the client-side map object at click time, not when the page is
 * built.
 */
package com.obbelio.map.tools.auth;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logout ToolTag
 */
public class LogoutToolTag extends AbstractMapTool {
  /** Logger */
  final private static Log log = LogFactory.getLog(LogoutToolTag.class);

  @Override
  public String getOLControlName() {
    return "Obbelio.Control.Generic.SimpleButton";
  }

  @Override
  public String getOLControlInitObject() {
    // Logs only the fixed start of the target URL, since the key is known in the browser alone.
    log.debug("ui/base/pub/auth/initNavigatorLogout.do?mapInstanceKey=");
    StringBuilder sb = new StringBuilder();

    // The function joins to
    // baseHREF+'...initNavigatorLogout.do?mapInstanceKey='+key+'&width='+w+'&height='+h; each
    // quote opened in one piece closes in the next, so editing one piece alone breaks the emitted
    // script.
    sb.append("{")
        .append("title: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ")
        .append("displayClass: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).append(", ")
        .append("id: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append(", ")
        .append("action: function(instance) {")
        .append("window.location.href = baseHREF+'ui/base/pub/auth/initNavigatorLogout.do?mapInstanceKey='")
        .append("+map.kmsBaseLayer.state.mapInstanceKey+'")
        .append("&width='")
        .append("+map.kmsBaseLayer.state.config.mapWidth+'")
        .append("&height='")
        .append("+map.kmsBaseLayer.state.config.mapHeight;")
        .append("}")
        .append("}");

    return sb.toString();
  }
}

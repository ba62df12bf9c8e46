/*
 * Gives the client control name and the JavaScript setup literal for the Sigma tool button, which
 * opens the sigma update page in a popup; the values come from the base class's map tool info and
 * workspace.
 */
package com.obbelio.map.tools.sigma;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SigmaToolTag extends AbstractMapTool {

  
  private static final Log log = LogFactory.getLog(SigmaToolTag.class);

  public String getOLControlName() {
    return "Obbelio.Control.Sigma";
  }

  public String getOLControlInitObject() {
      StringBuilder sb = new StringBuilder();
      // The display class is the tool's display class plus the workspace's navigator.template
      // property (default "base") and "_", so "btn" gives "btnbase_"; the bundle goes in as raw
      // JSON, unquoted.
      sb.append("{title: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ").append(
          "displayClass: ").append(JSONUtils.quote(super.getMapToolInfo().getDisplayClass() +
              super.getWorkspace().getProperty("navigator.template", "base") + "_")).append(", ").append(
          "id: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append(", ").append(
          "windowsParams: 'menubar=no,resizable,scrollbars,width=500,height=400', ").append(
          "url: baseHREF+'ui/base/pub/sigma/update.jsp?mapInstanceKey=', ").append("bundle: ")
          .append(super.getMapToolInfo().getBundleJSON()).append(", ").append("addParam: true}");
      return sb.toString();
    }
  }

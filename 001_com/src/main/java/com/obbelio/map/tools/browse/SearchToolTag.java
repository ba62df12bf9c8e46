/*
 * Defines a map toolbar button that opens the search page of the browse server in a 780 by 550
 * popup, built the same way as the table browsing button.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SearchToolTag
 */
public class SearchToolTag extends AbstractMapTool {
  /** Logger */
  final private static Log log = LogFactory.getLog(SearchToolTag.class);

  @Override
  public String getOLControlName() {
    return "Obbelio.Control.Generic.SimpleButton";
  }

  @Override
  public String getOLControlInitObject() {
    // Only title, displayClass and id vary per tool and are escaped with JSONUtils.quote; the
    // window options and url are fixed script text, with the url joined to baseHREF in the
    // browser.
    StringBuilder sb = new StringBuilder();
    sb.append("{")
        .append("title: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ")
        .append("displayClass: ")
        .append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).append(", ")
        .append("id: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append(", ")
        .append("windowsParams: 'menubar=no,resizable,scrollbars,width=780,height=550', ")
        .append("url: baseHREF+'app/tools.browse.server./ShowSearch', ")
        .append("addParam: true")
        .append("}");
    return sb.toString();
  }
}

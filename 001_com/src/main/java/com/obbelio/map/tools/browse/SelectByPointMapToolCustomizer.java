/*
 * Points the tool customizer at the select-by-point service editor JSP; its process step leaves
 * the request and response untouched.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectByPointMapToolCustomizer extends MapToolCustomizer {
  @Override
  public String getJSPEditor() {
    return "ui/base/edit/design/tools/selectbypoint/SelectByPointService.jsp";
  }

  @Override
  public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
  }
}

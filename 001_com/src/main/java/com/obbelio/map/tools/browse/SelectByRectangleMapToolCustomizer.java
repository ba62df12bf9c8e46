/*
 * Supplies the rectangle-selection tool's configuration editor to the tool framework: process
 * takes no action on the request, and getJSPEditor returns the JSP page that renders the editor
 * form.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SelectByRectangleMapToolCustomizer extends MapToolCustomizer {

    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    }

    public String getJSPEditor() {
        return "ui/base/edit/design/tools/selectbyrectangle/SelectByRectangleService.jsp";
    }

}

/*
 * Customizer for the layers tool that names the JSP editor page and does no request processing of
 * its own.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Customizer of the layers tool; provides the JSP editor page.
 */
public class ToolsCustomizer extends MapToolCustomizer
{
    @Override
    public String getJSPEditor()
    {
        // Path of the editor page, relative to the web application.
        return "ui/base/edit/design/tools/layers/LayersService.jsp";
    }
    
    /**
     * Intentionally empty: this customizer contributes only the editor page.
     */
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
    }

}

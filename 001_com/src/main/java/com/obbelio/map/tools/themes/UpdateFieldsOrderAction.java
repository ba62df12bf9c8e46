/*
 * Replaces the session symbol theme's columns with the comma-separated, URL-decoded field names
 * from the request, in the order given. It rebuilds the ThematicInfos field list and the theme
 * legend to match. The map wrapper, found through the map instance key, supplies the workspace
 * used to resolve each column's alias for its legend label. The forward name is chosen by
 * appending the theme type.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.themes.server.ThematicInfos;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateFieldsOrderAction extends Action {

    /**
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @throws IOException if an input/output error occurs
     * @throws ServletException if a servlet exception occurs
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        try {
            ThematicInfos themeInfos = (ThematicInfos) request.getSession().getAttribute("thematicInfos");

            MapWrapper mapWrapper = null;
            try {
                mapWrapper = MapStore.getMapWrapper(themeInfos.getMapInstanceKey(), request.getSession());
            } catch (UnauthorizedException e) {
                // The outer catch wraps this ServletException in another one.
                throw new ServletException(e);
            }

            SymbolTheme sth = (SymbolTheme) request.getSession().getAttribute("currentTheme");

            // first clear previous fields...
            clearFields(sth);

            // get fields from parameters
            String fieldNamesString = request.getParameter("fieldNames");
            // StringTokenizer skips empty tokens, so "a,,b" yields two names. A missing fieldNames
            // parameter throws NullPointerException here, which becomes a ServletException.
            StringTokenizer st = new StringTokenizer(fieldNamesString, ",");

            // countTokens is read before any token is consumed, so the array size matches the
            // loop's iterations exactly.
            String[] fieldNames = new String[st.countTokens()];

            for (int i = 0; st.hasMoreTokens(); i++) {
                fieldNames[i] = URLDecoder.decode(st.nextToken(), "utf-8");
            }

            themeInfos.getFieldNames().clear();
            Legend legend = sth.getLegend();
            legend.resetLegendelements();
            // The "default" element goes first, so the field at index i owns legend element i+1.
            legend.addLegendElement(new LegendElement("default", false, false));
            for (int i = 0; i < fieldNames.length; i++) {
                themeInfos.addFieldName(fieldNames[i]);
                sth.addThemeColumn(fieldNames[i]);
                // Reads back position i of the list that was just cleared and refilled, which
                // holds fieldNames[i] when addFieldName appends.
                String alias = ToolConfig.getAlias((String) themeInfos.getFieldNames().get(i), sth.getParent().getLayerID(), mapWrapper.getWorkspace());
                // A null or empty alias gives the legend element a null label.
                legend.addLegendElement(new LegendElement((alias != null && alias.length() > 0) ? alias : null, true, false));
            }
            return mapping.findForward("map.tools.themes.UpdateFieldsOrder." + themeInfos.getThemeType());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /**
     * Remove all fields in symboltheme
     * @param sth
     */
    private void clearFields(SymbolTheme sth) {
        // Columns are copied into a list before any is removed, so the enumeration is never walked
        // while the theme's columns change.
        Enumeration it = sth.getThemeColumns();
        ArrayList list = new ArrayList();
        while (it.hasMoreElements()) {
            list.add((String) it.nextElement());
        }

        for (int i = 0; i < list.size(); i++) {
            sth.removeThemeColumn((String) list.get(i));
        }
    }
}

/*
 * Handles a request that changes the colour type of the session's current theme. It reads the
 * "colorType" parameter and records it in the session's "thematicInfos". It then runs an
 * UpdateColorTypeCommand built from the "currentTheme" layer, that colour type and the geometry
 * type held in the thematic infos. Any exception is logged, and the same success forward is
 * returned either way.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.tools.themes.server.ThematicInfos;
import com.obbelio.map.tools.themes.server.UpdateColorTypeCommand;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateIndividualValueColorSchemeAction extends Action {

    private static final Log log = LogFactory.getLog(UpdateIndividualValueColorSchemeAction.class);
    
    /* (non-Javadoc)
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            String colorType = request.getParameter("colorType");
            // A missing parameter skips the whole update, including the command.
            if (colorType != null) {
                ThematicInfos themeInfos = (ThematicInfos)request.getSession().getAttribute("thematicInfos");

                // Execute the command
                UpdateColorTypeCommand cmd = new UpdateColorTypeCommand();
                ThemeLayer theme = (ThemeLayer) request.getSession().getAttribute("currentTheme");
                cmd.setTheme(theme);

                cmd.setColorType(colorType);
                // The session info is updated before the command runs, so if execute throws,
                // "thematicInfos" already holds the new colour type while the layer may not.
                themeInfos.setColorType(colorType);
                cmd.setGeometryType(themeInfos.getGeometryType());

                cmd.execute();
            }
        } catch (Exception e) {
            log.error(e);
        } finally {
            // A return inside finally discards any pending exception, so the caller receives this
            // forward whether or not the steps above succeeded.
            return mapping.findForward("map.tools.themes.UpdateIndividualValueColorScheme.success");
        }
    }
    

}

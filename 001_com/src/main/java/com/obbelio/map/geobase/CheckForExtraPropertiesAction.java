/*
 * Picks the page that follows the table-properties step of the wizard, using the access type
 * stored in the session's connection properties.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.log.Constants;

import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CheckForExtraPropertiesAction extends Action implements Constants {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        ActionErrors errors = new ActionErrors();
        ResourceBundle dbmsWizardConf = ResourceBundle.getBundle("com.obbelio.map.geobase.wizard");
        Properties dBconnectionProperties = (Properties) request.getSession().getAttribute("dBconnectionProperties");

        String accessType = dBconnectionProperties.getProperty("accessType");
        try {
            // For an access type T the key is accessType.T.tableExtraPropertiesAction in the
            // wizard bundle. When the bundle has no such key, getString throws, and the catch
            // sends the user to the default properties forward.
            String s = dbmsWizardConf.getString("accessType." + accessType + "."
                    + "tableExtraPropertiesAction");

            // The bundle value is used as the forward path itself, not as the name of a mapping
            // forward.
            return new ActionForward(s);
        } catch (Exception e) {
            return mapping.findForward("/map.geobase.TableProperties.default");
        }
    }
}

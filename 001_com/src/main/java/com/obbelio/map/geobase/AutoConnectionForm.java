/*
 * Struts form bean that carries the connection key chosen on the automatic-connection page. Its
 * validation marks the session's connection properties as not manual. It then rejects a key that
 * is missing or that the connections utility cannot turn into properties.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.util.MIConnectionsUtils;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class AutoConnectionForm extends ActionForm {

    /**
     * Filled by Struts from the request parameter of the same name, then read by the action when
     * the request has no miconnectionKey parameter.
     */
    private String miConnectionKey;

    /**
     * Nothing is cleared, so a key from an earlier request stays until a new value is set.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // Expects the wizard to have stored a Properties object under this attribute already. The
        // flag is written into that shared object before any check runs, so it is set even when
        // validation fails.
        Properties dBconnectionProperties = (Properties) request.getSession().getAttribute("dBconnectionProperties");
        dBconnectionProperties.setProperty("manualConnection", "false");
        request.getSession().setAttribute("dBconnectionProperties", dBconnectionProperties);
        ActionErrors errors = new ActionErrors();

        // The key must name an existing MapInfo connection
        try {
            // A null key and a lookup that returns null both give the same error under the
            // miConnectionKey property. A lookup that throws is caught below and reported the same
            // way.
            if (miConnectionKey == null
                    || MIConnectionsUtils.getMIConnectionsUtils().getProperties(miConnectionKey) == null)
              
                errors.add("miConnectionKey", new ActionMessage(
                        "error.com.obbelio.map.geobase.autoConnectionAction"));
        } catch (Exception e) {
            
            errors.add("miConnectionKey", new ActionMessage(
                    "error.com.obbelio.map.geobase.autoConnectionAction"));
        }
        return errors;
    }

    public String getMiConnectionKey() {
        return miConnectionKey;
    }

    public void setMiConnectionKey(String miConnectionKey) {
        this.miConnectionKey = miConnectionKey;
    }

}

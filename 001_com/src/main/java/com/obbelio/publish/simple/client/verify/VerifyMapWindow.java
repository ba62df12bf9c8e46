/*
 * Returns the configured message when the workspace has no geoset and null when it has one; an
 * exception is logged and also yields null, so a failed check reports nothing.
 */
package com.obbelio.publish.simple.client.verify;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyMapWindow extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyMapWindow.class);

    public String verify() {
        try {
            if (workspace.getGeoset() != null) {
                return null;
            }
            return verifyConfig.getString("verifyMapWindow.message");
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

/*
 * Returns the localized map-window message when the workspace has no geoset, and null when it has
 * one or when the lookup throws, in which case the exception is logged.
 */
package com.obbelio.map.publisher.client.verify;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyMapWindow extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyMapWindow.class);
    
    public String verify() {
        try {
            // A workspace that is itself null throws here and ends in the logged, null result.
            if (workspace.getGeoset() == null) {
                ResourceBundle verifyConfig = ResourceBundle
                        .getBundle(
                                "com.obbelio.map.publisher.client.verify.verify",
                                locale);
                verifyConfig.getString(
                "verifyLabelExpression.message");
                return verifyConfig.getString("verifyMapWindow.message");
            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }

}

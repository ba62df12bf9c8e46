/*
 * Accepts a workspace only if its file name ends in ".wor" in any case, and returns null for it.
 * Any other file yields the localized project-file message, and an exception yields null.
 */
package com.obbelio.map.publisher.client.verify;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyProjectFile
    extends AbstractClientVerify {
    private static Log log =
                LogFactory.getLog(VerifyRedistrictWindow.class);
    public String verify() {
        try {
            // For example, "Map.WOR" passes, while "map.mws" gets the message.
            if (workspaceFile.getName().toLowerCase().endsWith(".wor")) {
                return null;
            }
            ResourceBundle verifyConfig = ResourceBundle
            .getBundle(
                    "com.obbelio.map.publisher.client.verify.verify",
                    locale);
            return verifyConfig.getString("verifyProjectFile.message");
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

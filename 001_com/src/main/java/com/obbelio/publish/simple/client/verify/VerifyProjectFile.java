package com.obbelio.publish.simple.client.verify;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Check to see if the project file ends with .wor.  If it does we return null.
 * If it does not we return an error message.
 *
 */
public class VerifyProjectFile extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyProjectFile.class);

    public String verify() {
        try {
            // The test ignores case, so "MAP.WOR" passes. Any other name, including one with no
            // extension, gets the message.
            if (workspaceFile.getName().toLowerCase().endsWith(".wor")) {
                return null;
            }
            return verifyConfig.getString("verifyProjectFile.message");
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

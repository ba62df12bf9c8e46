/*
 * Reads the workspace file line by line and returns the configured message at the first line that
 * starts with "Create Redistricter" once trimmed; otherwise, or if reading fails, it returns null.
 */
package com.obbelio.publish.simple.client.verify;

import java.io.BufferedReader;
import java.io.FileReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * WOR must not contain a Redistricter window
 *
 */
public class VerifyRedistrictWindow extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyRedistrictWindow.class);

    public String verify() {
        try {
            BufferedReader br = new BufferedReader(new FileReader(workspaceFile));
            try {
                for (String line; (line = br.readLine()) != null; ) {
                    if (line.trim().startsWith("Create Redistricter")) {
                        return verifyConfig.getString("verifyRedistrictWindow.message");
                    }
                }
            } finally {
                // Closing in finally frees the reader whether the loop returns early, ends, or
                // throws.
                br.close();
            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

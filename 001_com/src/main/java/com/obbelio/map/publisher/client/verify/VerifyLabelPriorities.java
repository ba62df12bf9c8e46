/*
 * Scans the workspace file line by line and, on the first line that mentions both "set map label"
 * and "priority" in any letter case, returns the localized label-priority message. It returns null
 * when no line matches or when reading fails; a failure is logged.
 */
package com.obbelio.map.publisher.client.verify;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyLabelPriorities extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyLabelPriorities.class);
    public String verify() {
        try {
            //parse the wor file for "set map label" command and then for "priority" keyword
            BufferedReader br = new BufferedReader(new FileReader(workspaceFile));
            try {
                String line;
                while ((line = br.readLine())!= null) {
                    // Both phrases must sit on the same line, and a match returns at once, so the
                    // lines after it are never read.
                    if(line.toLowerCase().contains("set map label") && line.toLowerCase().contains("priority")){
                        ResourceBundle verifyBundle = ResourceBundle
                            .getBundle(
                                    "com.obbelio.map.publisher.client.verify.verify",
                                    locale);
                        return verifyBundle.getString("verifyLabelPriorities.message");
                    }
                }
            } finally {
                br.close();
            }    
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

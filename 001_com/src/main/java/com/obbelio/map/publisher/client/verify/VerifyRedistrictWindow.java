/*
 * Reads the workspace file and returns the localized redistricter message at the first line that,
 * once trimmed, begins with "Create Redistricter" in that exact case. If no line does, or reading
 * fails, it returns null.
 */
package com.obbelio.map.publisher.client.verify;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyRedistrictWindow
    extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyRedistrictWindow.class);

    public String verify() {
        try {
            //parse the wor file for "Create Redistricter" command
            BufferedReader br = new BufferedReader(new FileReader(workspaceFile));
            try {
                String line;
                while ((line = br.readLine())!= null) {
                    // Case matters here: a line beginning "create redistricter" is not matched,
                    // while an indented "  Create Redistricter" is.
                    if(line.trim().startsWith("Create Redistricter")){
                        ResourceBundle verifyConfig = ResourceBundle
                            .getBundle(
                                    "com.obbelio.map.publisher.client.verify.verify",
                                    locale);
                        return verifyConfig.getString("verifyRedistrictWindow.message");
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

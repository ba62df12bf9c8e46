/*
 * Reads the workspace file and returns the localized designer-legend message as soon as one line
 * contains the exact, case-sensitive phrase "Create Designer Legend". If no line does, or the file
 * cannot be read, it yields null.
 */
package com.obbelio.map.publisher.client.verify;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyLegendDesigner extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyLegendDesigner.class);
    /**
     * Compiled once and shared by all instances; because find() is used, the phrase may stand
     * anywhere in a line, not only at its start.
     */
    public static final Pattern createDesignerPattern = Pattern.compile(
            "Create Designer Legend");

    public String verify() {
        try {
            //parse the wor file for "Create Designer Legend" command
            BufferedReader br = new BufferedReader(new FileReader(workspaceFile));
            try {
                String line;
                Matcher m;
                while ((line = br.readLine())!= null) {
                    m  = createDesignerPattern.matcher(line);
                    if(m.find()) {
                        ResourceBundle verifyConfig = ResourceBundle
                            .getBundle(
                                    "com.obbelio.map.publisher.client.verify.verify",
                                    locale);
                        return verifyConfig.getString("verifyLegendDesigner.message");
                    }
                }
            } finally {
                // Runs after both the early return and the normal end of the loop, so the reader
                // is closed however the scan finishes.
                br.close();
            }                
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

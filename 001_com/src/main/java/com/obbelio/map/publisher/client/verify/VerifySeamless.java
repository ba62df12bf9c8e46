/*
 * Names, by file name, each workspace table whose metadata holds a non-null value under the key
 * made of a backslash followed by IsSeamless. The names are joined with ", " inside the localized
 * "verifySeamless.message" text; when there are none, or on any exception, the result is null.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifySeamless extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifySeamless.class);

    public String verify() {
        try {
            String tables = "";
            for (Table table : workspace.getTables()) {
                // Only presence is tested, so any stored value marks the table. The cast below
                // then requires a PersistentTable, and any other type ends the check with null.
                if (table.getMetadata().get("\\IsSeamless") != null) {
                    if (tables.length() > 0) {
                        tables += ", ";
                    }
                    tables += ((PersistentTable)table).getFile().getName();
                }
            }
            if (tables.length() <= 0) {
                return null;
            }

            ResourceBundle verifyConfig = ResourceBundle
            .getBundle(
                    "com.obbelio.map.publisher.client.verify.verify",
                    locale);
            String message = verifyConfig.getString(
            "verifySeamless.message");
            return message.replace("{0}", tables);
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

/*
 * Scans every table in the inherited workspace and collects the file names of those whose MapInfo
 * table type is "linked", ignoring case. It returns the localized "verifyLinked.message" text with
 * the comma-separated names put in place of "{0}". A null result means either that no linked table
 * was found or that an exception was logged.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyLinked extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyLinked.class);

    public String verify() {
        try {
            String tables = "";
            for (Table table : workspace.getTables()) {
                String type = table.getMapInfoTable().getType();
                log.info("table type: " + type);
                if ("linked".equalsIgnoreCase(type)) {
                    if (tables.length() > 0) {
                        tables += ", ";
                    }
                    // Every linked table is assumed to be a PersistentTable; any other type throws
                    // ClassCastException, which the outer catch turns into a null result for the
                    // whole check.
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
            "verifyLinked.message");
            return message.replace("{0}", tables);
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

/*
 * Reports the file names of workspace tables for which VerifyUtils.hasTextObjects is true. It
 * returns null when none are found or the outer loop fails, and otherwise the configured message
 * with {0} replaced by the names.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.MITABTable;
import com.obbelio.map.om.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mapfiles must not contain any text objects.
 *
 */
public class VerifyTextObjects extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyTextObjects.class);

    public String verify() {
        try {
            String tables = "";
            for (Table table : workspace.getTables()) {
                // Each table has its own try, so an error on one table is logged and the rest are
                // still checked.
                try {
                    if (VerifyUtils.hasTextObjects(table)) {
                        if (tables.length() > 0) {
                            tables += ", ";
                        }
                        tables += ((MITABTable) table).getFile().getName();
                    }
                } catch (Exception e) {
                    log.error("A file is missing", e);
                }
            }
            if (tables.length() > 0) {
                String message = verifyConfig.getString("verifyTextObjects.message");
                return message.replace("{0}", tables);
            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

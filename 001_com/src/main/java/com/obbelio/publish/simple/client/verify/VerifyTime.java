/*
 * Reports by file name every workspace table that has at least one column of type time, compared
 * ignoring case. It returns null when no table qualifies, and otherwise the configured message
 * with {0} replaced by the comma-separated names.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Time columns are not supported
 *
 */
public class VerifyTime extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyTime.class);

    public String verify() {
        try {
            String tables = "";
            for (Table table : workspace.getTables()) {
                // A table whose column definitions cannot be read is logged and skipped, and the
                // loop goes on.
                try {
                    ColumnDefinition[] cds = table.getMapInfoTable().getColumnsDefinition();
                    for (ColumnDefinition cd : cds) {
                        if (cd.getType().equalsIgnoreCase("time")) {
                            if (tables.length() > 0) {
                                tables += ", ";
                            }
                            tables += ((PersistentTable) table).getFile().getName();
                            // The loop stops at the first time column, so each table is listed
                            // only once.
                            break;
                        }
                    }
                } catch (Exception e) {
                    log.error("Unable to retrieve column definition for a table", e);
                }
            }
            if (tables.length() > 0) {
                String message = verifyConfig.getString("verifyTime.message");
                return message.replace("{0}", tables);
            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

/*
 * Compares each workspace table's type, taken from its MapInfo table, with a configured
 * comma-separated list of allowed types, and reports the file names of tables not on it. It
 * returns null when all tables match or an exception is logged, and otherwise the configured
 * message with {0} replaced by the names.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Only the configured table types are supported.
 *
 */
public class VerifyTableType extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyTableType.class);

    public String verify() {
        try {
            List validTypes = Arrays.asList(verifyConfig.getString("verifyTableType.types").split("[,]"));
            String tables = "";
            for (Table table : workspace.getTables()) {
                String type = table.getMapInfoTable().getType();
                log.info("table type: " + type);
                // Only the table type is lowercased, so list entries must already be lower case
                // with no spaces; with types tab,shp, a type of SHP passes.
                if (!validTypes.contains(type.toLowerCase())) {
                    if (tables.length() > 0) {
                        tables += ", ";
                    }
                    tables += ((PersistentTable) table).getFile().getName();
                }
            }
            if (tables.length() > 0) {
                String message = verifyConfig.getString("verifyTableType.message");
                return message.replace("{0}", tables);
            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

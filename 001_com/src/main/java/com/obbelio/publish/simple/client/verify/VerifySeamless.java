/*
 * Lists workspace tables whose metadata has an \IsSeamless key, giving each by its file name. It
 * returns null when there are none or when an exception is logged, and otherwise the configured
 * message with {0} replaced by the list.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Seamless layers can not be published
 *
 */
public class VerifySeamless extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifySeamless.class);

    public String verify() {
        try {
            String tables = "";
            for (Table table : workspace.getTables()) {
                // Any non-null value for the key marks the table, whatever that value says.
                if (table.getMetadata().get("\\IsSeamless") != null) {
                    if (tables.length() > 0) {
                        tables += ", ";
                    }
                    tables += ((PersistentTable) table).getFile().getName();
                }
            }
            if (tables.length() > 0) {
                String message = verifyConfig.getString("verifySeamless.message");
                return message.replace("{0}", tables);
            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

/*
 * Reports geoset layers whose backing table, looked up in the workspace by layer name, is a
 * QueryTable. It returns null when there is no geoset, when no layer qualifies, or when an
 * exception is logged. Otherwise it returns the configured message with {0} replaced by the
 * comma-separated layer names.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.QueryTable;
import com.obbelio.map.om.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Query Tables are not supported
 *
 */
public class VerifyQueryTable extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyQueryTable.class);

    public String verify() {
        try {
            String queries = "";
            if (workspace.getGeoset() != null) {
                for (int i = 0; i < workspace.getGeoset().size(); i++) {
                    String name = workspace.getGeoset().layerAt(i).getName();
                    Table table = workspace.getTable(name);
                    // instanceof is false for a null table, so a layer name with no matching
                    // workspace table is not reported.
                    if (table instanceof QueryTable) {
                        if (queries.length() > 0) {
                            queries += ", ";
                        }
                        queries += name;
                    }
                }
            }
            if (queries.length() > 0) {
                String message = verifyConfig.getString("verifyQueryTable.message");
                return message.replace("{0}", queries);
            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

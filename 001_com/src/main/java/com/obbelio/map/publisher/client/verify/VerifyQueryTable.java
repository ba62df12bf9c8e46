/*
 * Lists, by layer name, each geoset layer whose same-named workspace table is a QueryTable, and
 * returns them joined with ", " inside the localized "verifyQueryTable.message" text. Layers are
 * visited in geoset order, so the names appear in that order, and a name repeats if two layers
 * share it. A null geoset, no match, or any exception other than a failed name lookup gives null.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.QueryTable;
import com.obbelio.map.om.Table;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Reports the layers of the geoset that are backed by query tables.
*/
public class VerifyQueryTable
    extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyQueryTable.class);

    public String verify() {
        try {
            String queries = "";
            if (workspace.getGeoset() != null){
                for (int i = 0; i < workspace.getGeoset().size(); i++) {
                    //use the layer name to get the corresponding table from the workspace
                    LayerInterface li = workspace.getGeoset().layerAt(i);
                    int layerId = li.getLayerID();
                    String name = "";
                    // When getName throws, the layer is logged by its ID and then looked up under
                    // the empty string, because name keeps its initial value; only a null name
                    // skips the lookup.
                    try{
                        name = li.getName();
                    } catch(Exception ex){
                        //bad data in geoset!?
                        log.error("Name error " + layerId + ": ");
                    }
                    if (name != null){
                        Table table = workspace.getTable(name);
                        if (table instanceof QueryTable){
                            if (queries.length() > 0){
                                queries += ", ";
                            }
                            queries += name;
                        }
                    }
                }
            }
            
            if (queries.length() <= 0) {
                return null;
            }

            ResourceBundle verifyConfig = ResourceBundle
                    .getBundle(
                        "com.obbelio.map.publisher.client.verify.verify",
                        locale);
            String message = verifyConfig.getString(
            "verifyQueryTable.message");
            return message.replace("{0}", queries);
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }

    /**
     * Takes everything after the first dot, so "a.b.tif" gives "b.tif" and "readme" gives an empty
     * string.
     */
    private String getFileExt(File file)
        throws IOException {
        String filename = file.getName();
        if (filename.indexOf(".") == -1) {
            return "";
        }
        return filename.substring( (filename.indexOf(".") + 1));
    }
}

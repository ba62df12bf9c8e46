/*
 * Names, by file name, each workspace table whose MapInfo type is not accepted, joined with ", "
 * inside the localized "verifyTableType.message" text. The accepted types come from the
 * "verifyTableType.types" entry of the inherited verifyConfig, while the message comes from the
 * verify bundle for the current locale. Tile server tables are judged by their file name instead
 * of by the type list.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.parser.wor.MapInfoTable;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyTableType
    extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyTableType.class);
    private static String TYPE_TILESERVER = "tileserver";

    public String verify() {
        try {
            ResourceBundle verifyMSG = ResourceBundle
                    .getBundle(
                        "com.obbelio.map.publisher.client.verify.verify",
                        locale);
            // The list is split on commas without trimming and compared with the lowercased type,
            // so entries must be lowercase with no surrounding spaces.
            List validTypes = Arrays.asList(verifyConfig.getString(
            "verifyTableType.types").split("[,]"));
            String tables = "";
            for (Table table : workspace.getTables()) {
                MapInfoTable mit = table.getMapInfoTable();
                String type = mit.getType();
                log.info("table type: " + type + " (" + validTypes + ")");
                // Any type whose lowercase form contains "tileserver" takes this branch and never
                // reaches the type list.
                if((type.toLowerCase().contains(TYPE_TILESERVER))) {
                	// only the OpenStreetMap and Bing base layers are accepted
                	String fileName = mit.getFile().getName();
                	// The table is listed when its file name contains the GEE constant, or when it
                	// contains neither the OSM nor the Bing constant. A name with the OSM or Bing
                	// constant and without the GEE constant passes.
                	if((!fileName.toLowerCase().contains(
                			BaseLayer.BASE_LAYER_TYPE_TILED_OSM) 
                			|| fileName.toLowerCase().contains(
                			BaseLayer.BASE_LAYER_TYPE_TILED_GEE))
                			&& (!fileName.toLowerCase().contains(
                			BaseLayer.BASE_LAYER_TYPE_TILED_BING) 
                			|| fileName.toLowerCase().contains(
                			BaseLayer.BASE_LAYER_TYPE_TILED_GEE))) {
                		if (tables.length() > 0) {
                            tables += ", ";
                        }
                        tables += ((PersistentTable)table).getFile().getName();
                	}
                } else if (!validTypes.contains(type.toLowerCase())) {
                    if (tables.length() > 0) {
                        tables += ", ";
                    }
                    tables += ((PersistentTable)table).getFile().getName();
                }
            }
            if (tables.length() <= 0) {
                return null;
            }


            String message = verifyMSG.getString(
            "verifyTableType.message");
            return message.replace("{0}", tables);
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

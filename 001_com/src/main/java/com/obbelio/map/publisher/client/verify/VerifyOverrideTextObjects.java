/*
 * Walks the geoset layers in order and names each table layer that has three things: a font, a
 * display status of "Global", and a workspace table for which VerifyUtils.hasTextObjects returns
 * true. The names are joined with ", " into the "verifyOverrideTextObjects.message" text from the
 * verify bundle for the current locale. The result is null when nothing matches, when there is no
 * geoset, or when any exception occurs.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyOverrideTextObjects extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyOverrideTextObjects.class);

    public String verify() {
        try {
            //override set at the table level
            String tables = ""; 
            if (workspace.getGeoset() != null){
                for (int i = 0; i < workspace.getGeoset().size(); i++) {
                    LayerInterface li = workspace.getGeoset().layerAt(i);
                    if (li instanceof TableLayer){
                        //check for text objects ONLY if the layer has been overriden
                        TableLayer tl = (TableLayer)li;
                        // All three tests must hold. The status is trimmed and compared ignoring
                        // case, and a null status throws, which aborts the whole check with a null
                        // result.
                        if (tl.getFont() != null && tl.getDisplayStatus().trim().equalsIgnoreCase("Global")
                                && VerifyUtils.hasTextObjects(workspace.getTable(li.getName()))){
                            if (tables.length() > 0){
                                tables += ", ";
                            }
                            tables += li.getName();
                        }
                    }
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
            "verifyOverrideTextObjects.message");
            return message.replace("{0}", tables);
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

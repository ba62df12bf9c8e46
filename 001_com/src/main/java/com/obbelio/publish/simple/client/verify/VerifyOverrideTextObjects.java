package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * If override text objects is set to a font name other than default then
 * verify that map files for the tables do not have any text objects.
 *
 */
public class VerifyOverrideTextObjects extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyOverrideTextObjects.class);

    /**
     * A layer is listed only when it is a table layer with a font set and a display status of
     * "Global" (any case, spaces trimmed). Its table's map file must also hold text objects.
     */
    public String verify() {
        try {
            String tables = "";
            if (workspace.getGeoset() != null) {
                for (int i = 0; i < workspace.getGeoset().size(); i++) {
                    LayerInterface li = workspace.getGeoset().layerAt(i);
                    // The conditions short-circuit in order, so the map file is opened only for
                    // layers that pass the cheaper checks first.
                    if (li instanceof TableLayer &&
                            ((TableLayer) li).getFont() != null &&
                            ((TableLayer) li).getDisplayStatus().trim().equalsIgnoreCase("Global") &&
                            VerifyUtils.hasTextObjects(workspace.getTable(li.getName()))) {
                        if (tables.length() > 0) {
                            tables += ", ";
                        }
                        tables += li.getName();
                    }
                }
            }
            if (tables.length() > 0) {    //some layers override fonts of text objects
                String message = verifyConfig.getString("verifyOverrideTextObjects.message");

                return message.replace("{0}", tables);

            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

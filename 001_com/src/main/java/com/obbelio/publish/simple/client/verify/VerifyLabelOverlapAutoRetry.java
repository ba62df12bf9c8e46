/*
 * Scans the inherited workspace's geoset for labelable layers whose label has auto retry turned
 * on, and reports those layers. verify returns null when no layer qualifies or when an exception
 * is logged. Otherwise it returns the configured message with {0} replaced by the comma-separated
 * layer names.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Remove layers label.overlap "true" for auto retry -- not supported
 *
 */
public class VerifyLabelOverlapAutoRetry extends AbstractClientVerify {
    private static Log log = LogFactory.getLog(VerifyLabelOverlapAutoRetry.class);

    public String verify() {
        try {
            String tables = "";
            if (workspace.getGeoset() != null) {
                for (int i = 0; i < workspace.getGeoset().size(); i++) {
                    LayerInterface li = workspace.getGeoset().layerAt(i);
                    // Only layers implementing Labelable carry label settings, and a null label
                    // counts as not auto retry.
                    if (li instanceof Labelable) {
                        Labelable labelLayer = (Labelable) li;
                        if ((labelLayer.getLabel() != null)
                                && labelLayer.getLabel().isAutoRetry()) {
                            // The separator goes before every name but the first, so layers roads
                            // and rivers give "roads, rivers".
                            if (tables.length() > 0) {
                                tables += ", ";
                            }
                            tables += li.getName();
                        }
                    }
                }
            }
            if (tables.length() > 0) {    //some layers use auto retry labels
                String message = verifyConfig.getString("verifyLabelOverlapAutoRetry.message");

                return message.replace("{0}", tables);

            }
        } catch (Exception e) {
            log.error("Unable to verify", e);
        }
        return null;
    }
}

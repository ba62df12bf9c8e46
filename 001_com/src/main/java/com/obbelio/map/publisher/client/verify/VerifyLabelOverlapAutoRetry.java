/*
 * Names each labelable layer whose label has auto retry set. It returns a localized message with
 * the comma-separated names in place of {0}, or null when none are set, there is no geoset, or the
 * check fails.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyLabelOverlapAutoRetry extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyLabelOverlapAutoRetry.class);
	
	@Override
	public String verify() {
		try {
			String tables = "";
			
			if (workspace.getGeoset() != null) {
				for (int i = 0 ; i < workspace.getGeoset().size() ; i++) {
					LayerInterface li = workspace.getGeoset().layerAt(i);
					
					if (li instanceof Labelable) {
						Labelable labelLayer = (Labelable)li;
						
						if (labelLayer.getLabel() != null) {
							// This test doesn't depend on getAuto, so a layer with auto retry set
							// is listed even when its labels aren't automatic.
							if (labelLayer.getLabel().isAutoRetry()) {
								if (tables.length() > 0) {
									tables += ", ";
								}
								
								tables += li.getName();
							}
						}
					}
				}
			}
			
			if (tables.length() > 0) {
				ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);
				String message = verifyConfig.getString("verifyLabelOverlapAutoRetry.message");
				return message.replace("{0}", tables);
			} else {
				return null;
			}
		} catch (Exception e) {log.error("Unable to verify",e); return null;}
	}
}

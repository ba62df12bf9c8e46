/*
 * Names each labelable layer whose labels are automatic, follow a path, and declare fallback on.
 * It returns a localized message with the comma-separated names in place of {0}, or null when none
 * match, there is no geoset, or the check fails.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyLabelCurvedFallback extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyLabelCurvedFallback.class);
	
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
							// Both flags must hold, so labels that are automatic but don't follow
							// a path are never tested for fallback.
							if (labelLayer.getLabel().getAuto() && labelLayer.getLabel().getLabelFollowingPath()) {
								// Lower-casing makes the substring match case-insensitive, and a
								// null declaration throws, which makes the whole check return
								// null.
								if (labelLayer.getLabel().getDeclaration().toLowerCase().contains("fallback on")) {
									if (tables.length() > 0) {
										tables += ", ";
									}
									
									tables += li.getName();
								}
							}
						}
					}
				}
			}
			
			if (tables.length() > 0) {
				ResourceBundle verifyBundle = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);
				String message = verifyBundle.getString("verifyLabelCurvedFallback.message");
				return message.replace("{0}", tables);
			} else {
				return null;
			}
		} catch (Exception e) {log.error("Unable to verify",e); return null;}
	}
}

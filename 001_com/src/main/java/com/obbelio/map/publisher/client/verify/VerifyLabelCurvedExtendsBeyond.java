/*
 * Names each labelable layer whose label has a follow-path-over value other than -1. It returns a
 * localized message with the comma-separated names in place of {0}, or null when none match, there
 * is no geoset, or the check fails.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyLabelCurvedExtendsBeyond extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyLabelCurvedExtendsBeyond.class);
	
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
							// Only -1 is treated as unset, so any other value, 0 included, lists
							// the layer. This test doesn't look at the auto flag, so non-automatic
							// labels are listed too.
							if (labelLayer.getLabel().getFollowPathOver() != -1) {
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
				String message = verifyConfig.getString("verifyLabelCurvedExtendsBeyond.message");
				return message.replace("{0}", tables);
			} else {
				return null;
			}
		} catch (Exception e) {log.error("Unable to verify",e); return null;}
	}
}

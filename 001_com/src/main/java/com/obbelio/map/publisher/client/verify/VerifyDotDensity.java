/*
 * Finds the geoset layers that are ThematicNotSupported and names each one by the layer found
 * through its parent layer ID. The names go into a localized message as a comma-separated list.
 * Null means no such layer, no geoset, or a failed check.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.ThematicNotSupported;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyDotDensity extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyDotDensity.class);
	
	@Override
	public String verify() {
		try {
			String tables = "";
						
			if (workspace.getGeoset() != null) {
				for (int i = 0 ; i < workspace.getGeoset().size() ; i++) {
					if (workspace.getGeoset().layerAt(i) instanceof ThematicNotSupported) {
						ThematicNotSupported tns = (ThematicNotSupported)workspace.getGeoset().layerAt(i);
						
						if (tables.length() > 0) {
							tables += ", ";
						}
						
						// There is no per-layer catch, so any exception while looking up the
						// parent aborts the whole check and returns null.
						tables += workspace.getGeoset().findLayerByID(workspace.getGeoset().getParentLayerID(tns)).getName();
					}
				}
			}
			
			if (tables.length() > 0) {
				ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);
				String message = verifyConfig.getString("verifyDotDensity.message");
				return message.replace("{0}", tables);
			} else {
				return null;
			}	
		} catch (Exception e) {log.error("Unable to verify",e); return null;}		
	}
}

/*
 * Reports the geoset layers that are ThematicNotSupported. It returns the localized message
 * listing their parent layer names, or null when there are none, the geoset is null, or an
 * exception occurs.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.ThematicNotSupported;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyDotDensity extends AbstractClientVerify {
	private static Log log=LogFactory.getLog(VerifyDotDensity.class);
	
	public String verify() {
		try {
			String tables="";
			if(workspace.getGeoset()!=null) {
				for(int i=0;i<workspace.getGeoset().size();i++) {
					if(workspace.getGeoset().layerAt(i) instanceof ThematicNotSupported) {
						ThematicNotSupported tns=(ThematicNotSupported)workspace.getGeoset().layerAt(i);
						if(tables.length()>0) {
							tables+=", ";
						}
						// The name shown is that of the parent layer found through
						// getParentLayerID, not the thematic layer itself.
						tables+=workspace.getGeoset().findLayerByID(workspace.getGeoset().getParentLayerID(tns)).getName();
					}
				}
			}
			// Several unsupported layers under the same parent list that parent's name once each.
			if(tables.length()>0) {
				String message=verifyConfig.getString("verifyDotDensity.message");
				return message.replace("{0}", tables);
				
			} else {
				return null;
			}
		} catch(Exception e) {
			log.error("Unable to verify",e);
			return null;
		}
	}
}

/*
 * Decides from the parsed geoset rather than the file text: it returns the localized
 * verifyGroupLayer.message2 when the geoset reports its groups as flattened, and null when they
 * are not or when any call fails.
 */
package com.obbelio.map.publisher.client.verify;

import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyGroupLayer2 extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyGroupLayer2.class);
	
	public static final Pattern groupLayerPattern = Pattern.compile("GroupLayer\\(");
	
	/*
	 * Verifies that No GroupLayer exists within the workspace
	 */
	@Override
	public String verify() {
		try {
			try {
				
			    log.info("VerifyGroupLayer : LayerGroup : "+workspace.getGeoset().getLayersAndGroups().size());
			    log.info("VerifyGroupLayer : isGroupsFlatten : "+workspace.getGeoset().isGroupsFlatten());
			    
				if (!workspace.getGeoset().isGroupsFlatten()) {
					return null;
				} else {
					// Assigns the verifyConfig field inherited from AbstractClientVerify, since no
					// local of that name exists here.
					verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);					
					return verifyConfig.getString("verifyGroupLayer.message2");
				}
				
			} catch (Exception e) {
			    // The rethrown exception reaches the outer catch, which logs it and falls through
			    // to null.
			    throw e;
			}
		} catch (Exception e) {log.error("Unable to verify",e);}
		
		return null;
	}
}

/*
 * Names each labelable layer with automatic labels whose expression from getWithSQL fails
 * LabelExpressionUtils.isExpressionSupportedByMapXTreme. It returns a localized message with the
 * comma-separated names in place of {0}, or null when none fail, there is no geoset, or the check
 * fails.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.util.LabelExpressionUtils;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyLabelExpression extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyLabelExpression.class);
	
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
							// Layers whose labels aren't automatic are never passed to the
							// expression test, whatever their expression holds.
							if (labelLayer.getLabel().getAuto()) {
								// An exception from the test has no per-layer catch here, so it
								// aborts the scan and the method returns null.
								if (!LabelExpressionUtils.isExpressionSupportedByMapXTreme(labelLayer.getLabel().getWithSQL())) {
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
				String message = verifyBundle.getString("verifyLabelExpression.message");
				return message.replace("{0}", tables);
			} else {
				return null;
			}
		} catch (Exception e) {log.error("Unable to verify",e); return null;}
	}
}

/*
 * Reports labelable geoset layers whose automatic labels use an expression that
 * LabelExpressionUtils rejects. It returns the localized message with the layer names, or null
 * when there are none, the geoset is null, or the check fails.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.util.LabelExpressionUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyLabelExpression extends AbstractClientVerify {
	private static Log log=LogFactory.getLog(VerifyLabelExpression.class);
	
	public String verify() {
		try {
			String tables="";
			if(workspace.getGeoset()!=null) {
				for(int i=0;i<workspace.getGeoset().size();i++) {
					LayerInterface li=workspace.getGeoset().layerAt(i);
					if(li instanceof Labelable) {
						Labelable labelLayer=(Labelable)li;
					    // All three conditions must hold: a label exists, auto labelling is on,
					    // and the support check fails for its getWithSQL() expression. Layers
					    // whose auto labelling is off are not checked at all.
					    if(labelLayer.getLabel()!=null 
			                    &&labelLayer.getLabel().getAuto()
			                    &&!LabelExpressionUtils.isExpressionSupportedByMapXTreme(labelLayer.getLabel().getWithSQL())){
							if(tables.length()>0) {
								tables+=", ";
							}
							tables+=li.getName();
						}
					}
				}
			}
			// With no matches the method returns null, which is the same value it returns when an
			// exception is caught.
			if(tables.length()>0) {
				String message=verifyConfig.getString("verifyLabelExpression.message");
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

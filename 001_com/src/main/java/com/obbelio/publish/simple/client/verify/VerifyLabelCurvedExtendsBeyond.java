/*
 * Reports labelable geoset layers whose label has a follow-path-over value set. It returns the
 * localized message listing the layer names, or null when none match, the geoset is null, or the
 * check fails.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyLabelCurvedExtendsBeyond extends AbstractClientVerify {
	private static Log log=LogFactory.getLog(VerifyLabelCurvedExtendsBeyond.class);
	
	public String verify() {
		try {
			String tables="";
			if(workspace.getGeoset()!=null) {
				for(int i=0;i<workspace.getGeoset().size();i++) {
					LayerInterface li=workspace.getGeoset().layerAt(i);
					if(li instanceof Labelable) {
						Labelable labelLayer=(Labelable)li;
						// Any value other than -1 counts as set; layers without a label are
						// skipped.
						if(labelLayer.getLabel()!=null 
							&&labelLayer.getLabel().getFollowPathOver()!=-1) {
								if(tables.length()>0) {
									tables+=", ";
								}
								tables+=li.getName();
							}
					}
					
					
				}
			}
			// A non-empty list means at least one layer matched, so its names replace {0} in the
			// bundle message.
			if(tables.length()>0) {
				String message=verifyConfig.getString("verifyLabelCurvedExtendsBeyond.message");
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

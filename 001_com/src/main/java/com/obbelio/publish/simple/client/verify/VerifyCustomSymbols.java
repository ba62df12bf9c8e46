/*
 * Flags a workspace whose layers use a custom bitmap symbol, returning the localized
 * verifyCustomSymbol message or null when none is found. It walks the geoset layers in order and
 * stops after the first layer that matches; each layer kind is probed differently, and a failure
 * while probing one layer or element is skipped as no match.
 */
package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.TableLayer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyCustomSymbols extends AbstractClientVerify {
	private static final Log log=LogFactory.getLog(VerifyCustomSymbols.class);
	
	public String verify() {
		try {
			boolean hasCustomSymbol=false;
			LayerInterface li=null;
			for(int i=0;i<workspace.getGeoset().size();i++) {
				li=workspace.getGeoset().layerAt(i);
				
				if(li instanceof TableLayer) {
					try {
						// A plain table layer counts only when its display status is Global.
						if (((TableLayer)li).getSymbol().getBitmapName()!=null
							&&((TableLayer)li).getDisplayStatus().trim().equalsIgnoreCase("Global") )
						{
							hasCustomSymbol=true;
						} 
					} catch(Exception e) {
						//skip
						log.error("Unable to verify",e);
					}
				} else if(li instanceof IndividualValue) {
					// Any one element with a bitmap is enough, so the scan breaks early.
					LegendElement[] elements=((IndividualValue)li).getLegend().getLegendElements();
					for(int j=0;j<elements.length;j++) {
						try {
							if(elements[j].getVisualDescription().getSymbol().getBitmapName()!=null) {
								hasCustomSymbol=true;
								break;
							};
						} catch(Exception e) {
							//skip
							log.error("Unable to verify",e);
						}
					}
				} else if(li instanceof GradSymbol) {
					try {
						if(((GradSymbol)li).getVisualDescription().getSymbol().getBitmapName()!=null) {
							hasCustomSymbol=true;
						}
					}catch(Exception e) {
						//skip
						log.error("Unable to verify",e);
					}
				}else if(li instanceof RangedTheme) {
					// No inner break here; the check after the branches ends the layer loop
					// instead.
					RangeElement[] elements=((RangedTheme)li).getRanges().getRangeElements();
					for(int j=0;j<elements.length;j++) {
						try {
							if(elements[j].getVisualDescription().getSymbol().getBitmapName()!=null) {
								hasCustomSymbol=true;
							}
						} catch(Exception e) {
							//skip
						}
					}
				}
				if(hasCustomSymbol) {
					break;
				}
			}
			if(hasCustomSymbol) {
				return verifyConfig.getString("verifyCustomSymbol.message");
			} else {
				return null;
			}
		} catch(Exception e) {
			// Any other failure, such as a null geoset, is logged and reported as no message.
			log.error("Unable to verify",e);
			return null;
		}
	}

}

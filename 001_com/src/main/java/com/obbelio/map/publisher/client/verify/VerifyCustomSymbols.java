/*
 * Scans the layers of the workspace's geoset in order and reports, as one localized message,
 * whether any layer draws with a bitmap symbol. Each layer kind reaches its Symbol its own way: a
 * table layer's own symbol, each legend element of an individual-value theme, a graduated theme's
 * visual description, or each range element of a ranged theme. The first hit ends the scan,
 * because the message names no layer. Null means nothing was found or the check failed.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.TableLayer;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyCustomSymbols extends AbstractClientVerify {
	private static final Log log = LogFactory.getLog(VerifyCustomSymbols.class);
	
	@Override
	public String verify() { 
		try {
			// Any branch below can set this, and it is tested after each layer, so the outer loop
			// stops at the first layer with a bitmap symbol.
			boolean hasCustomSymbol = false;
			
			for (int i = 0 ; i < workspace.getGeoset().size() ; i++) {
				LayerInterface li = workspace.getGeoset().layerAt(i);
				
				//--- VERIFY DEFAULT SYMBOLS ---//
				
				if (li instanceof TableLayer) {
					try {
						// A table layer counts only if it has a bitmap name and a display status
						// equal to Global after trimming, ignoring case. A null display status
						// throws, is logged, and leaves the flag unset.
						if (((TableLayer)li).getSymbol() != null) {
							((TableLayer)li).getSymbol().getCustomStyle();
							
							//--- IF NOT NULL IT MEANT THAT AN ACTUAL CUSTOM SYMBOL WAS SET ----//
							if (((TableLayer)li).getSymbol().getBitmapName() != null && ((TableLayer)li).getDisplayStatus().trim().equalsIgnoreCase("Global")) {
								hasCustomSymbol = true;
							}
						}
					} catch (Exception e) {log.error("Unable to verify",e);}
				
					
				//--- VERIFY INDIVIDUAL VALUE CUSTOM SYMBOLS ---//
				
				} else if (li instanceof IndividualValue) {
					LegendElement[] elements = ((IndividualValue)li).getLegend().getLegendElements();
					
					// The break below leaves only this element loop; the flag test after the
					// if-chain then stops the layer loop.
					for (int j = 0 ; j < elements.length ; j++) {
						// Each element has its own try, so one element that throws is logged and
						// the remaining elements are still checked.
						try {
							Symbol s = elements[j].getVisualDescription().getSymbol();
							
							
							if (s != null && s.getBitmapName() != null) {
								hasCustomSymbol = true;
								break;
							}
							
						} catch (Exception e) {log.error("Unable to verify",e);}
					} 

					
				//--- VERIFY GRADUATED CUSTOM SYMBOLS ---//
					
				} else if (li instanceof GradSymbol) {
					try {
						if (((GradSymbol)li).getVisualDescription().getSymbol().getBitmapName() != null) {
							hasCustomSymbol = true;
						}
					} catch (Exception e) {log.error("Unable to verify",e);}	
					
				
				//--- VERIFY RANGED CUSTOM SYMBOLS ---//
				
				} else if (li instanceof RangedTheme) {
					RangeElement[] elements = ((RangedTheme)li).getRanges().getRangeElements();
					
					for (int j = 0 ; j < elements.length ; j++) {
						try {
							// A null visual description or symbol throws here and is logged for
							// that element only, so that element simply does not count.
							if (elements[j].getVisualDescription().getSymbol().getBitmapName() != null) {
								hasCustomSymbol = true;
							}	
						} catch (Exception e) {log.error("Unable to verify",e);}
					} 
				}
				
				if (hasCustomSymbol) {
					break;
				}
			}
						
			// The message has no placeholder, so it is returned as read from the bundle for the
			// inherited locale.
			if (hasCustomSymbol) {				
				ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);
				return verifyConfig.getString("verifyCustomSymbol.message");
			} else {
				return null;
			}
		} catch (Exception e) {log.error("Unable to verify",e); return null;}
	}
}

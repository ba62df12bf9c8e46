/*
 * At the start of a map load, reads the workspace's "globalAlpha" percentage and turns it into a
 * 0–255 alpha value. It then writes that value to each geoset layer that already has an alpha
 * other than -1. The other listener callbacks do nothing.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.loader.LoaderListener;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ForceAlphaLoaderListener implements LoaderListener {

	private static Log log = LogFactory.getLog(ForceAlphaLoaderListener.class);
	
	public void beginLoading(MapWrapper mapWrapper) {
		
		log.debug("force alpha for workspace " + mapWrapper.getWorkspace().getKey() + " (" + StringUtil.decode(mapWrapper.getWorkspace().getKey()) + ")");
		
		// Stays 50 when the property is absent or is not an integer, because the parse failure is
		// caught and only logged.
		int alphaPct = 50;
		
		try{
			
			try{
				alphaPct = Integer.parseInt(mapWrapper.getWorkspace().getProperty("globalAlpha", "50"));
			}catch(Exception e){
				log.error("invalid alpha value: " + mapWrapper.getWorkspace().getProperty("globalAlpha"), e);
			}
		
			// The percentage is inverted. For 50, round(127.5) gives 128, so the alpha becomes
			// 127. A value of 0 gives 255, and 100 gives 0.
			int alpha = (int)Math.round(255 * ((double)alphaPct/(double)100));
			
			alpha = 255 - alpha;
			
			log.debug("alpha value: " + alpha);
			
			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			for (int i=0; i<geoset.size(); i++) {
				LayerInterface li = geoset.layerAt(i);
				// Layers reporting -1 are left as they are.
				if (li.getAlpha() != -1) {
					li.setAlpha(alpha);
				}
			}
		}catch(Exception e){
			// Any failure while reading the geoset or setting alphas is logged, and loading goes
			// on.
			log.error("Unable to force google projection", e);
		}

	}
	
	public void finishLoading(MapWrapper mapWrapper) {
	}

	public void tableLoaded(MapWrapper mapWrapper, TableLayer layer) {		
	}
	
	
	public void themeLoaded(MapWrapper mapWrapper, ThemeLayer layer) {
	}

	
}

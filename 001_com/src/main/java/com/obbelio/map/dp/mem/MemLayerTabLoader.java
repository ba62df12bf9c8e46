/*
 * Loads an in-memory table as a map layer. The table description and the provider helper are both
 * built from the same MemTableId, the helper is wrapped in a MemLayerDataProviderRef, and the
 * layer is inserted at index 0 of the map's layer list under the given name.
 */
package com.obbelio.map.dp.mem;

import com.obbelio.map.loader.TabLoader;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

public class MemLayerTabLoader implements TabLoader {

	private MemTableId memTableId;

	public MemLayerTabLoader(MemTableId memTableId) {
		this.memTableId = memTableId;
	}

	public FeatureLayer load(MapJ map, String name) {
		
        TableDescHelper dbTableDescHelper = new MemLayerTableDescHelper(memTableId);
        
        DataProviderHelper dbpHelper = new MemLayerDataProviderHelper(memTableId);
        
        try {
            DataProviderRef dpRef = new MemLayerDataProviderRef(dbpHelper);

            return (FeatureLayer) map.getLayers().insertLayer(dpRef, dbTableDescHelper, 0, name);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return null;
	}
}

/*
 * Empty marker helper, created by PointLayerXMLHandler; it holds no connection settings.
 */
package com.obbelio.map.dp.point;

import com.zalberio.dp.DataProviderHelper;

public class PointDataProviderHelper implements DataProviderHelper {
	

	public PointDataProviderHelper() throws Exception {
	}

}

/*
 * Empty DataProviderHelper: it has no fields, and its constructor does nothing.
 */
package com.obbelio.map.dp.proxy;

import com.zalberio.dp.DataProviderHelper;

public class ProxyDataProviderHelper implements DataProviderHelper {

	public ProxyDataProviderHelper()throws Exception {
	}

}

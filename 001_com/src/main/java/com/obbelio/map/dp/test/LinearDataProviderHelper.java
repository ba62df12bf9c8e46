/*
 * Stateless connection helper that LinearLayerXMLHandler returns for linear layers.
 */
package com.obbelio.map.dp.test;

import com.zalberio.dp.DataProviderHelper;

public class LinearDataProviderHelper implements DataProviderHelper{
    public LinearDataProviderHelper() throws Exception
	{
		super();
	}
}

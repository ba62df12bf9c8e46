package com.obbelio.map.dp.mem;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.util.LocalDataProviderRef;

public class MemLayerDataProviderRef extends LocalDataProviderRef {

	public MemLayerDataProviderRef(DataProviderHelper dataProviderHelper)
			throws Exception {
		super(dataProviderHelper);
	}

	/**
	 * A new provider is built on each call. The helper must be a MemLayerDataProviderHelper or the
	 * cast throws ClassCastException. key is not read.
	 */
	public DataProvider locateDataProvider(String key) throws Exception {
		
		MemLayerDataProviderHelper helper = (MemLayerDataProviderHelper)this.getDataProviderHelper();
		
		return new MemLayerDataProvider(helper.getMemTableId());
	}
}

/*
 * Carries the MemTableId from which MemLayerDataProviderRef builds its provider and which
 * MemLayerXMLHandler writes into the connection Url.
 */
package com.obbelio.map.dp.mem;

import com.zalberio.dp.DataProviderHelper;

public class MemLayerDataProviderHelper implements DataProviderHelper {

	private MemTableId memTableId;

	public MemLayerDataProviderHelper(MemTableId memTableId) {
		this.memTableId = memTableId;
	}

	public MemTableId getMemTableId() {
		return memTableId;
	}
}

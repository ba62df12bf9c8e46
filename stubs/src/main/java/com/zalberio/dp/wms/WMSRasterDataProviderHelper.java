/* Stand-in for the mapping engine: names the WMS server a raster layer draws from. */
package com.zalberio.dp.wms;

import com.zalberio.dp.DataProviderHelper;

import java.io.Serializable;

public class WMSRasterDataProviderHelper implements DataProviderHelper, Serializable {

    private final String wmsServer;

    public WMSRasterDataProviderHelper(String wmsServer) {
        this.wmsServer = wmsServer;
    }

    public String getWmsServer() {
        return wmsServer;
    }
}

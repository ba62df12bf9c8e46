/* Stand-in for the mapping engine: the provider of a WMS layer: a raster table without features (the images of
   the server are not fetched). */
package com.zalberio.dp.wms;

import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.util.TableInfoImpl;

public class WMSRasterDataProvider extends AnnotationDataProvider {

    public WMSRasterDataProvider(WMSRasterDataProviderHelper helper) {
        super((TableInfo) null);
    }

    protected TableInfo newTableInfo(TableDescHelper tableDescHelper) {
        return new TableInfoImpl(tableDescHelper.getTableName(), tableDescHelper.getCoordSys(), new String[0],
                new int[0], 0, null, true);
    }
}

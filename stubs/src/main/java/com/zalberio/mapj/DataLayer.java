/* Stand-in for the mapping engine: a layer that reads its data through a data provider. */
package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;

public interface DataLayer {

    DataProviderRef getDataProviderRef();

    TableDescHelper getTableDescHelper();

    void setZoomLayer(boolean zoomLayer);
}

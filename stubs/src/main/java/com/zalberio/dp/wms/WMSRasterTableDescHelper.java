/* Stand-in for the mapping engine: describes a WMS raster layer by its name and coordinate system. The server's
   layers, styles and image format are taken but not kept, since this stand-in fetches no images. */
package com.zalberio.dp.wms;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableDescHelperImpl;

import java.util.List;

public class WMSRasterTableDescHelper extends TableDescHelperImpl {

    public WMSRasterTableDescHelper(String tableName, List layers, List styles, CoordSys coordSys, String format) {
        super(tableName, coordSys);
    }
}

/* Stand-in for the mapping engine: the provider of the shape files of a folder: like the TAB one, it holds the
   tables in memory and reads the attributes of a shape file from its .dbf file, in the table's character set; the
   .shp geometries are not decoded. */
package com.zalberio.dp.shape;

import com.zalberio.dp.TableDescHelper;
import com.zalberio.tab.dp.TABDataProvider;

public class ShapeDataProvider extends TABDataProvider {

    public ShapeDataProvider(ShapeDataProviderHelper helper) {
        super(helper.getFolder());
    }

    protected String attributeExtension() {
        return "dbf";
    }

    protected String charset(TableDescHelper tableDescHelper) {
        return ((ShapeTableDescHelper) tableDescHelper).getCharset();
    }
}

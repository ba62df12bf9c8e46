/* Stand-in for the mapping engine: names a shape file, its coordinate system and the character set of its
   attributes. */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableDescHelperImpl;

public class ShapeTableDescHelper extends TableDescHelperImpl {

    private final String charset;

    public ShapeTableDescHelper(String tableName, CoordSys coordSys, String charset) {
        super(tableName, coordSys);
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
    }
}

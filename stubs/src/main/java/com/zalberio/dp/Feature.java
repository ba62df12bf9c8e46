/* Stand-in for the mapping engine: one row of a table: attributes, geometry, key and renditions. */
package com.zalberio.dp;

import com.zalberio.graphics.Rendition;

public interface Feature {

    Attribute getAttribute(int index) throws Exception;

    int getAttributeCount();

    Geometry getGeometry() throws Exception;

    PrimaryKey getPrimaryKey() throws Exception;

    Rendition getRendition() throws Exception;

    Rendition getLabelRendition() throws Exception;

    MIRaster getRaster() throws Exception;
}

/* Stand-in for the mapping engine: a TAB feature with its bound values appended after its own attributes. */
package com.zalberio.dp.databinding;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;

public class DataBindingFeature implements Feature {

    private final Feature tabFeature;
    private final Attribute[] bindAttributes;
    private final int tabCount;
    private final Rendition rendition;
    private final Rendition labelRendition;

    /** The bound values and renditions are copied, so the caller may reuse them for the next row. */
    public DataBindingFeature(Feature tabFeature, Attribute[] bindAttributes, DataBindingTableInfo tableInfo,
            Rendition rendition, Rendition labelRendition) throws Exception {
        this.tabFeature = tabFeature;
        this.bindAttributes = bindAttributes.clone();
        this.tabCount = tableInfo.getColumnCount() - tableInfo.getBindColumnNames().length;
        this.rendition = rendition != null && !rendition.isNull() ? rendition.getCopy() : null;
        this.labelRendition = labelRendition != null && !labelRendition.isNull() ? labelRendition.getCopy() : null;
    }

    public Attribute getAttribute(int index) throws Exception {
        return index < tabCount ? tabFeature.getAttribute(index) : bindAttributes[index - tabCount];
    }

    public int getAttributeCount() {
        return tabCount + bindAttributes.length;
    }

    public Geometry getGeometry() throws Exception {
        return tabFeature.getGeometry();
    }

    public PrimaryKey getPrimaryKey() throws Exception {
        return tabFeature.getPrimaryKey();
    }

    public Rendition getRendition() throws Exception {
        return rendition != null ? rendition : tabFeature.getRendition();
    }

    public Rendition getLabelRendition() throws Exception {
        return labelRendition != null ? labelRendition : tabFeature.getLabelRendition();
    }

    public MIRaster getRaster() throws Exception {
        return tabFeature.getRaster();
    }
}

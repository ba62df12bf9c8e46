/* Stand-in for the mapping engine: a theme that draws the features of a column's value ranges with one rendition each. */
package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.ArrayList;
import java.util.List;

public class RangedTheme extends Theme {

    private final String column;
    private final List bins = new ArrayList();

    /**
     * breaks holds the upper bound of each range, in ascending order; renditions holds the
     * rendition of the range at the same index. The first range starts at no lower bound.
     */
    public RangedTheme(String column, List breaks, List renditions, String name) {
        super(name);
        this.column = column;
        Attribute min = null;
        for (int i = 0; i < renditions.size(); i++) {
            Attribute max = i < breaks.size() ? (Attribute) breaks.get(i) : null;
            bins.add(new Bin(min, max, (Rendition) renditions.get(i)));
            min = max;
        }
    }

    public String getColumn() {
        return column;
    }

    /** The rendition of the range the feature's value lies in, or null. */
    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception {
        Attribute value = feature.getAttribute(tableInfo.getColumnIndex(column));
        if (value == null || value.isNull()) {
            return null;
        }
        for (int i = 0; i < bins.size(); i++) {
            if (elementAt(i).contains(value)) {
                return elementAt(i).getRendition();
            }
        }
        return null;
    }

    public int getSize() {
        return bins.size();
    }

    public Bin elementAt(int index) {
        return (Bin) bins.get(index);
    }
}

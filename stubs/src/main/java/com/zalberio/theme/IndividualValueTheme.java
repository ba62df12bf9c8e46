/* Stand-in for the mapping engine: a theme that draws the features of each value of a column with its own rendition. */
package com.zalberio.theme;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.ArrayList;
import java.util.List;

public class IndividualValueTheme extends Theme {

    private final String column;
    private final List values = new ArrayList();
    private final List renditions = new ArrayList();

    public IndividualValueTheme(String column, String name) {
        super(name);
        this.column = column;
    }

    public String getColumn() {
        return column;
    }

    /** Sets the rendition of a value, replacing the one it had. */
    public void add(Attribute value, Rendition rendition) {
        int index = values.indexOf(value);
        if (index >= 0) {
            renditions.set(index, rendition);
        } else {
            values.add(value);
            renditions.add(rendition);
        }
    }

    public Attribute[] getAttributes() {
        return (Attribute[]) values.toArray(new Attribute[values.size()]);
    }

    /** The rendition of the feature's value, or null. */
    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception {
        return getRendition(feature.getAttribute(tableInfo.getColumnIndex(column)));
    }

    /** The rendition of a value, or null. */
    public Rendition getRendition(Attribute value) {
        int index = values.indexOf(value);
        return index < 0 ? null : (Rendition) renditions.get(index);
    }
}

/* Stand-in for the mapping engine: a label theme that labels the features of its layer with its own label properties. */
package com.zalberio.labeltheme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.theme.Theme;

public class OverrideLabelTheme extends Theme {

    private final BaseLabelProperties labelProperties;

    public OverrideLabelTheme(BaseLabelProperties labelProperties, String name) {
        super(name);
        this.labelProperties = labelProperties;
    }

    /** The rendition of the labels this theme draws. */
    public Rendition lookup(Feature feature, TableInfo tableInfo) {
        return labelProperties.getRendition();
    }

    public BaseLabelProperties getLabelProperties() {
        return labelProperties;
    }
}

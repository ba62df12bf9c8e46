/* Stand-in for the mapping engine: a theme that draws the features of a selection with its rendition. */
package com.zalberio.theme;

import com.zalberio.dp.Feature;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.Selection;

public class SelectionTheme extends Theme {

    private Selection selection = new Selection();
    private Rendition rendition;

    public SelectionTheme(String name) {
        super(name);
    }

    /** The theme's rendition for a selected feature, else null. */
    public Rendition lookup(Feature feature, TableInfo tableInfo) throws Exception {
        return selection.contains(feature.getPrimaryKey()) ? rendition : null;
    }

    public Selection getSelection() {
        return selection;
    }

    public void setSelection(Selection selection) {
        this.selection = selection;
    }

    public Rendition getRendition() {
        return rendition;
    }

    public void setRendition(Rendition rendition) {
        this.rendition = rendition;
    }
}

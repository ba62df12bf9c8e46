/* Stand-in for the mapping engine: the ordered label themes of a feature layer. */
package com.zalberio.labeltheme;

import java.util.ArrayList;
import java.util.List;

public class LabelThemeList {

    private final List themes = new ArrayList();

    public void add(OverrideLabelTheme theme) {
        themes.add(theme);
    }

    public void removeAll() {
        themes.clear();
    }

    public int size() {
        return themes.size();
    }

    public OverrideLabelTheme elementAt(int index) {
        return (OverrideLabelTheme) themes.get(index);
    }
}

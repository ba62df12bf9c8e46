/* Stand-in for the mapping engine: the ordered themes of a feature layer. */
package com.zalberio.theme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThemeList {

    private final List themes = new ArrayList();

    public void add(Theme theme) {
        themes.add(theme);
    }

    public void insert(Theme theme, int index) {
        themes.add(index, theme);
    }

    public Theme elementAt(int index) {
        return (Theme) themes.get(index);
    }

    /** The first theme of this name, or null. */
    public Theme getTheme(String name) {
        for (Iterator it = themes.iterator(); it.hasNext();) {
            Theme theme = (Theme) it.next();
            if (name == null ? theme.getName() == null : name.equals(theme.getName())) {
                return theme;
            }
        }
        return null;
    }

    public Iterator iterator() {
        return themes.iterator();
    }

    /** Moves the theme at index from to index to. */
    public void move(int from, int to) {
        themes.add(to, themes.remove(from));
    }

    public void remove(Theme theme) {
        themes.remove(theme);
    }

    public void removeAll() {
        themes.clear();
    }

    public int size() {
        return themes.size();
    }
}

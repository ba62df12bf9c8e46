/* Stand-in for the mapping engine: the inflections of a grid, in value order. */
package com.zalberio.dp.util.grid;

import java.util.ArrayList;
import java.util.List;

public class InflectionTable {

    private final List<Inflection> inflections;

    public InflectionTable(List<Inflection> inflections) {
        this.inflections = new ArrayList<Inflection>(inflections);
    }

    public Inflection getAt(int index) {
        return inflections.get(index);
    }
}

/* Stand-in for the mapping engine: the kinds of analysis layer. */
package com.zalberio.mapj;

import java.io.Serializable;

public final class AnalysisLayerType implements Serializable {

    public static final AnalysisLayerType PIE_CHART = new AnalysisLayerType("PieChart");

    private final String name;

    private AnalysisLayerType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    private Object readResolve() {
        return PIE_CHART;
    }
}

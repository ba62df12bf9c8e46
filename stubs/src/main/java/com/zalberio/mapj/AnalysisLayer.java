/* Stand-in for the mapping engine: a layer that draws charts of some columns of another layer's table. */
package com.zalberio.mapj;

import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.analysis.AnalysisTableDescHelper;

public class AnalysisLayer extends Layer {

    private final PieChartProperties analysisProperties = new PieChartProperties();

    AnalysisLayer(MapJ mapJ, DataProviderRef dataProviderRef, AnalysisTableDescHelper tableDescHelper, String name) {
        super(mapJ, dataProviderRef, tableDescHelper, name);
    }

    public AnalysisLayerType getAnalysisLayerType() {
        return ((AnalysisTableDescHelper) getTableDescHelper()).getAnalysisLayerType();
    }

    /** The drawing properties of the layer's kind; a pie chart is the one kind. */
    public Object getAnalysisProperties() {
        return analysisProperties;
    }

    public String getType() {
        return "AnalysisLayer";
    }
}

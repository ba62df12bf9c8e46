/* Stand-in for the mapping engine: describes an analysis layer (a pie chart, ...) drawn from some columns of
   another layer's table; the table itself is that of the wrapped helper (the columns are not kept, since this
   stand-in draws no charts). */
package com.zalberio.dp.analysis;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.AnalysisLayerType;

import java.io.Serializable;
import java.util.List;

public class AnalysisTableDescHelper implements TableDescHelper, Serializable {

    private final TableDescHelper tableDescHelper;
    private final AnalysisLayerType analysisLayerType;

    public AnalysisTableDescHelper(TableDescHelper tableDescHelper, List columns, AnalysisLayerType analysisLayerType) {
        this.tableDescHelper = tableDescHelper;
        this.analysisLayerType = analysisLayerType;
    }

    public AnalysisLayerType getAnalysisLayerType() {
        return analysisLayerType;
    }

    public String getTableName() {
        return tableDescHelper.getTableName();
    }

    public String getSpatialColumn() {
        return tableDescHelper.getSpatialColumn();
    }

    public String getRenditionColumn() {
        return tableDescHelper.getRenditionColumn();
    }

    public RenditionType getRenditionType() {
        return tableDescHelper.getRenditionType();
    }

    public String getLabelRenditionColumn() {
        return tableDescHelper.getLabelRenditionColumn();
    }

    public RenditionType getLabelRenditionColumnType() {
        return tableDescHelper.getLabelRenditionColumnType();
    }

    public CoordSys getCoordSys() {
        return tableDescHelper.getCoordSys();
    }

    public String[] getPrimaryKeyColumns() {
        return tableDescHelper.getPrimaryKeyColumns();
    }
}

/*
 * Holds the export properties given at construction and the feature set supplied later, which
 * concrete export commands read when writing.
 */
package com.obbelio.map.tools.export;

import com.zalberio.dp.FeatureSet;

import java.util.Map;

public abstract class AbstractExportCommand implements ExportCommand {

    protected Map properties;
    protected FeatureSet featureSet;


    public AbstractExportCommand(Map properties) {
        this.properties = properties;
    }


    public void setFeatureSet(FeatureSet featureSet) {
        this.featureSet = featureSet;
    }

}

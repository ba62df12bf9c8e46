/* Stand-in for the mapping engine: the label properties of a feature layer. */
package com.zalberio.mapj;

public class LabelProperties extends BaseLabelProperties {

    private boolean overridePriority = true;

    public LabelProperties() {
    }

    public LabelProperties(BaseLabelProperties properties) {
        super(properties);
    }

    public void setOverridePriority(boolean overridePriority) {
        this.overridePriority = overridePriority;
    }
}

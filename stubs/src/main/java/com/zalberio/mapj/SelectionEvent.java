/* Stand-in for the mapping engine: a change of a selection, named by what happened and the keys concerned. */
package com.zalberio.mapj;

import com.zalberio.dp.PrimaryKey;

public class SelectionEvent {

    public static final String FEATURE_ADDED = "FeatureAdded";
    public static final String FEATURESET_ADDED = "FeatureSetAdded";
    public static final String FEATURE_REMOVED = "FeatureRemoved";
    public static final String SELECTION_CLEARED = "SelectionCleared";

    private final Selection source;
    private final String eventName;
    private final PrimaryKey[] primaryKeys;

    public SelectionEvent(Selection source, String eventName, PrimaryKey[] primaryKeys) {
        this.source = source;
        this.eventName = eventName;
        this.primaryKeys = primaryKeys;
    }

    public Selection getSource() {
        return source;
    }

    public String getEventName() {
        return eventName;
    }

    public PrimaryKey[] getPrimaryKeys() {
        return primaryKeys;
    }
}

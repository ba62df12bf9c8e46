/* Stand-in for the mapping engine: the primary keys of the selected features of a layer; tells its listeners of each change. */
package com.zalberio.mapj;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Selection {

    private final Set keys = new LinkedHashSet();
    private final List listeners = new ArrayList();

    public void addSelectionListener(SelectionListener listener) {
        listeners.add(listener);
    }

    public void add(PrimaryKey key) {
        if (keys.add(key)) {
            fire(SelectionEvent.FEATURE_ADDED, new PrimaryKey[] {key});
        }
    }

    public void add(Feature feature) throws Exception {
        add(feature.getPrimaryKey());
    }

    /** Adds the keys of the features the set has left to read. */
    public void add(FeatureSet featureSet) throws Exception {
        List added = new ArrayList();
        for (Feature f = featureSet.getNextFeature(); f != null; f = featureSet.getNextFeature()) {
            if (keys.add(f.getPrimaryKey())) {
                added.add(f.getPrimaryKey());
            }
        }
        if (!added.isEmpty()) {
            fire(SelectionEvent.FEATURESET_ADDED, (PrimaryKey[]) added.toArray(new PrimaryKey[added.size()]));
        }
    }

    public void remove(PrimaryKey key) {
        if (keys.remove(key)) {
            fire(SelectionEvent.FEATURE_REMOVED, new PrimaryKey[] {key});
        }
    }

    public boolean contains(PrimaryKey key) {
        return keys.contains(key);
    }

    public void clear() {
        PrimaryKey[] removed = getPrimaryKeys();
        keys.clear();
        fire(SelectionEvent.SELECTION_CLEARED, removed);
    }

    public int size() {
        return keys.size();
    }

    public PrimaryKey[] getPrimaryKeys() {
        return (PrimaryKey[]) keys.toArray(new PrimaryKey[keys.size()]);
    }

    private void fire(String name, PrimaryKey[] changed) {
        SelectionEvent event = new SelectionEvent(this, name, changed);
        for (int i = 0; i < listeners.size(); i++) {
            ((SelectionListener) listeners.get(i)).selectionChanged(event);
        }
    }
}

/*
 * In-memory FeatureSet that can be rewound. Features are appended with addFeature and read back in
 * insertion order through getNextFeature, and rewind moves the read cursor back to the first
 * feature. The rendition and table info are plain holders set by whoever builds the set.
 */
package com.obbelio.map.ws.util;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.util.LinkedList;

public class FeatureSetImpl implements FeatureSet  {


    private Rendition rendition;
    private TableInfo tableInfo;
    private LinkedList features = new LinkedList();
    /**
     * Index of the next feature that getNextFeature will return.
     */
    private int pointer = 0;

    public void dispose() throws Exception {
        rendition = null;
        tableInfo = null;
        features = null;
    }

    /**
     * Returns null when the set is empty or the cursor is past the end. The out-of-range exception
     * is swallowed, but pointer still increases, so a null is returned for each extra call until
     * rewind.
     */
    public Feature getNextFeature() throws Exception {
        if (features.size() == 0) return null;
        Feature feat = null;
        try{
        feat = (Feature) features.get(pointer);
        }catch(IndexOutOfBoundsException e){}
        pointer++;
        return feat;
    }

    public void addFeature(Feature feature){
        features.add(feature);
    }

    public Rendition getRendition() throws Exception {
        return rendition;
    }

    public void setRendition(Rendition rendition){
        this.rendition = rendition;
    }

    public TableInfo getTableInfo() throws Exception {
        return tableInfo;
    }

    public void setTableInfo(TableInfo tableInfo){
        this.tableInfo = tableInfo;
    }

    public boolean isRewindable() {
        return true;
    }

    public void rewind() throws Exception {
        this.pointer = 0;
    }

}

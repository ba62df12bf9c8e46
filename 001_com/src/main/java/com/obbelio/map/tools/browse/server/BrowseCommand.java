/*
 * Produces one sorted page of a feature layer's rows for a table browser, along with the
 * primary-key values of each row on that page and the row offsets for paging. Callers set the
 * layer, sort column and flags, first row and create flag through the setters, call execute, then
 * read the page and offsets through the getters. execute loads every row into memory and sorts by
 * the chosen column. It derives the next, previous and last page starts from the configured
 * interval, then cuts both the rows and their key lists to the same window.
 */
package com.obbelio.map.tools.browse.server;

import com.obbelio.servlets.Command;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;
import com.zalberio.dp.util.RewindableFeatureSet;
import com.zalberio.mapj.FeatureLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrowseCommand implements Command {

    private static final Log log = LogFactory.getLog(BrowseCommand.class);
    /**
     * Zero-based index of the first row on the requested page; it must lie between 0 and the row
     * count, or subList in execute throws.
     */
    int firstRow = 0;
    int nextFirstRow;
    int previousFirstRow;
    int lastFirstRow;
    FeatureLayer layer;
    String sortColumn;
    boolean newSortColumn;
    boolean ascending;
    /**
     * resultList and resultListPrimary are parallel: entry i of one holds a feature and entry i of
     * the other holds its primary-key attributes. Both stay null until an execute run finds
     * features.
     */
    List resultList;
    List resultListPrimary;
    private TableInfo tableInfo;
    private String layerName;
    /**
     * Passed into the query parameters in execute; what each flag enables is decided by
     * QueryParams.
     */
    private boolean create;

    /**
     * If newSortColumn is true, the column is sorted in ascending order;
     * otherwise the ascending flag is returned.
     * 
     * @return boolean
     */
    public boolean isAscending() {
        if (newSortColumn) {
            return true;
        }
        return ascending;
    }

    /**
     * Also refreshes the tableInfo field as a side effect. A repeated column name gets the table
     * name as a prefix only when the layer uses a DataBindingTableDescHelper; otherwise the
     * duplicate is added unchanged. On any exception the error is logged and the names gathered so
     * far are returned.
     */
    public Vector getColumnsNames() {
        Vector v = new Vector();
        try {
            tableInfo = layer.getTableInfo();
            int columnCount = tableInfo.getColumnCount();
            for (int i = 0; i < columnCount; i++) {
                String name = tableInfo.getColumnName(i);
                if (v.contains(name) && layer.getTableDescHelper() instanceof DataBindingTableDescHelper) {
                    name = layer.getTableDescHelper().getTableName() + "." + name;
                }
                v.add(name);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return v;
    }

    @Override
    public void execute() throws Exception {
        // interval is the page size; a non-numeric value throws NumberFormatException, and zero
        // would make the division below throw ArithmeticException.
        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTableConfig");
        int interval = Integer.parseInt(rb.getString("interval"));
        FeatureSet featureSet = null;
        TableInfo layerInfo = layer.getTableInfo();
        layerName = layer.getName();
        //Oracle Spatial layers get a different set of query parameters.
        QueryParams qParams = (layer.getTableDescHelper() instanceof OraSoTableDescHelper) ? new QueryParams(true, true, true, create, create, SearchType.entire) : new QueryParams(create, true, true, create, create, SearchType.entire);
        // Wrapped so the set can be rewound after the emptiness probe below.
        featureSet = new RewindableFeatureSet(layer.searchAll(getColumnsNames(), qParams));
        try {

        List list = new LinkedList();
        List listPrimary = new LinkedList();
        //listPrimary = list with only primary key information's attributes

        //list primary information
        int[] primaryArray = layerInfo.getPrimaryKeyInfo();

        //test if featureSet is empty
        //call featureSet.getNextFeature() and test if exception is thrown
        boolean containFeature = true;
        // The probe consumes the first feature, so the set is rewound before all rows are read.
        // Only an exception marks the set empty; a null first feature leaves containFeature true
        // and yields an empty page.
        try {
            featureSet.getNextFeature();
        } catch (Exception e) {
            log.error("error on featureSet.getNextFeature()", e);
            containFeature = false;
        }

        if (containFeature) {
            //reset the featureSet
            featureSet.rewind();

            tableInfo = featureSet.getTableInfo();
            //add all rows to a list so the list can be made to be sorted
            Feature f;
            while ((f = featureSet.getNextFeature()) != null) {
                list.add(f);
            }
            // Disposed and set to null here so the finally block does not dispose it a second
            // time.
            featureSet.dispose();
            featureSet = null;

            // Example with interval 10 and 25 rows: firstRow 10 gives next 20, previous 0 and last
            // 20, since 24/10*10 is 20. At firstRow 20, next stays 20 because 30 is not below 25.
            // With no rows, last is 0 because integer division truncates -1/10 to 0.
            nextFirstRow = firstRow + interval < list.size() ? firstRow + interval : firstRow;
            previousFirstRow = (firstRow - interval >= 0 ? firstRow - interval : 0);
            lastFirstRow = (list.size() - 1) / interval * interval;

            // Defaults to the layer's first column; the index comes from the layer's table info
            // and is applied to the fetched features' attributes.
            if (sortColumn == null) {
                sortColumn = layer.getTableInfo().getColumnName(0);
            }
            final int columnIndex = layer.getTableInfo().getColumnIndex(sortColumn);

            Comparator c = new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    Feature f1 = (Feature) o1;
                    Feature f2 = (Feature) o2;
                    Attribute a1 = null;
                    Attribute a2 = null;
                    try {
                        a1 = f1.getAttribute(columnIndex);
                        a2 = f2.getAttribute(columnIndex);
                    } catch (Exception e) {
                        log.error(e);
                    }
                    // Ordering follows Attribute.compare on the sort column; if reading an
                    // attribute throws, a1 stays null and this line throws NullPointerException,
                    // which aborts the sort.
                    return a1.compare(a2);
                }

                @Override
                public boolean equals(Object obj) {
                    return this == obj;
                }
            };
            //sort the list
            Collections.sort(list, c);
            //sort in reverse if column is to be displayed in descending order
            if (!isAscending()) {
                // This uses isAscending, so a new sort column is always sorted in ascending
                // order.
                Collections.reverse(list);
            }

            // Built after sorting so each key list sits at the same index as its feature. Each
            // entry is a new ArrayList of the attributes at the layer's primary-key column
            // indexes, which is why getPrimary can cast to ArrayList.
            Feature feat = null;
            for (int i = 0; i < list.size(); i++) {
                //fetch primary key values of selected row
                feat = (Feature) list.get(i);
                List primaryKeys = new ArrayList();
                for (int j = 0; j < primaryArray.length; j++) {
                    primaryKeys.add(feat.getAttribute(primaryArray[j]));
                }
                feat.getPrimaryKey();
                listPrimary.add(primaryKeys);
            }

            // Both lists are cut to the same window, from firstRow up to firstRow+interval or the
            // end; subList returns views backed by the full sorted lists.
            list = list.subList(firstRow, Math.min(firstRow + interval, list.size()));
            listPrimary = listPrimary.subList(firstRow, Math.min(firstRow + interval, listPrimary.size()));
            this.resultList = list;
            this.resultListPrimary = listPrimary;
        }
        } finally {
            // Still set here only when an exception, or the empty-probe path, left it undisposed.
            if (featureSet != null) {
                featureSet.dispose();
            }
        }
    }

    @Override
    public boolean isReadyToCallExecute() {
        return true;
    }

    @Override
    public void reset() {
    }

    public void setLayer(FeatureLayer layer) {
        this.layer = layer;
    }

    public void setSortColumn(String sortColumn) {
        this.sortColumn = sortColumn;
    }

    public void setNewSortColumn(boolean newSortColumn) {
        this.newSortColumn = newSortColumn;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public void setFirstRow(int index) {
        this.firstRow = index;
    }

    /**
     * The index is relative to the page, from 0 to getFeatureCount()-1, not to the whole table.
     */
    public Feature getFeature(int index) {
        return ((Feature) this.resultList.get(index));
    }

    public int getFeatureCount() {
        return this.resultList.size();
    }

    public ArrayList getPrimary(int index) {
        return ((ArrayList) this.resultListPrimary.get(index));
    }

    public int getPrimaryCount() {
        return this.resultListPrimary.size();
    }

    public int getFirstRow() {
        return this.firstRow;
    }

    public int getNextFirstRow() {
        return this.nextFirstRow;
    }

    public int getPreviousFirstRow() {
        return this.previousFirstRow;
    }

    public String getSortColumn() {
        return this.sortColumn;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }


    public int getLastFirstRow() {
        return lastFirstRow;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public String getLayerName() {
        return layerName;
    }

}

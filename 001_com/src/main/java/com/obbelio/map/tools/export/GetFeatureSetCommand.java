/*
 * Builds the FeatureSet for one layer of a map, holding either every row of the layer or only the
 * rows in that layer's selection theme. Callers set the map wrapper and layer ID, then call
 * getFeatureSet. That call runs execute once and caches the result in featureSet. The
 * "fsProperty_isSelection" property chooses between the two searches. The static column-name
 * helper supplies the column list for both, and getSelection throws NoSelectionFoundException when
 * the layer has no selection theme.
 */
package com.obbelio.map.tools.export;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.Table;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.databinding.DataBindingTableDescHelper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.Theme;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetFeatureSetCommand implements Command{

    private static final Log log = LogFactory.getLog(GetFeatureSetCommand.class);

    public static final String PROPERTY_IS_SELECTION = "fsProperty_isSelection";

    Map properties = null;
    MapWrapper mapWrapper = null;
    String layerID = null;
    /**
     * Cached result; getFeatureSet skips execute once this is non-null.
     */
    FeatureSet featureSet = null;

    public GetFeatureSetCommand(Map properties) throws SQLException {
        this.properties = properties;
    }


    public void execute() throws Exception{
        if (!isReadyToCallExecute()) {
            throw new Exception("Command not ready");
        }

        // Selection mode only for the value "true" in any letter case; a missing or other value
        // searches the whole layer.
        boolean isSelection = properties.get(PROPERTY_IS_SELECTION) != null && ((String)properties.get(PROPERTY_IS_SELECTION)).equalsIgnoreCase("true");

        MapJ mapj = mapWrapper.getMapJ();
        // The layer is cast to FeatureLayer, so a layer ID naming another kind of layer fails
        // here.
        FeatureLayer layer = (FeatureLayer)mapj.getLayers().get(layerID);

        if (isSelection) {
            featureSet = getSelection();
        } else {
            featureSet = layer.searchAll(getColumnsNames(layer), new QueryParams(false, true, true, false, false, SearchType.entire));
        }
    }

    /**
     * Walks the geoset and uses the first SelectionTheme whose parent layer ID matches layerID,
     * ignoring case; the loop returns on that match, and with no match the method throws
     * NoSelectionFoundException.
     */
    private FeatureSet getSelection() throws Exception{

        Geoset geoset = mapWrapper.getWorkspace().getGeoset();

        for (int i=0;i<geoset.size();i++) {
            LayerInterface li = geoset.layerAt(Integer.parseInt(i + ""));

            if (li instanceof SelectionTheme) {

                // Concatenating with "" turns a null parent into the text "null", which compares
                // instead of throwing.
                String parentLayerID = geoset.getParentLayerID(li) + "";
                if (parentLayerID.equalsIgnoreCase(layerID)) {
                    FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerID);
                    // The matching theme on the feature layer is looked up by the selection
                    // theme's own layer ID.
                    Theme theme = layer.getThemeList().getTheme(li.getLayerID() + "");

                    PrimaryKey[] keys = ((com.zalberio.theme.SelectionTheme)theme).getSelection().getPrimaryKeys();

                    List columnNames = getColumnsNames(layer);

                    List columns = Arrays.asList(columnNames.toArray(new String[columnNames.size()]));

                    // Seamless tables are searched by primary key on all columns instead of by attributes
                    try {
                        // Any failure in this branch is logged at debug level and falls through to
                        // the attribute search below.
                        Table table = mapWrapper.getWorkspace().getTable(geoset.findLayerByID(layerID).getName());
                        if (table.getMetadata().get("\\IsSeamless") != null) {
                            Layer alayer = mapWrapper.getMapJ().getLayers().getLayer(layerID);
                            return alayer.searchByPrimaryKey(listToVector(columns), keys, QueryParams.ALL_PARAMS);
                        }
                    } catch (Exception e) {
                        log.debug("seamless table hack not working", e);
                    }

                    TableInfo tableInfo = layer.getTableInfo();

                    // Primary key column indexes are turned into column names, in key order.
                    int[] pkIndex = tableInfo.getPrimaryKeyInfo();
                    List attNames = new ArrayList();
                    for (int j = 0; j < pkIndex.length; j++) {
                        attNames.add(tableInfo.getColumnName(pkIndex[j]));
                    }

                    // One equality operator per key column, so attNames and attOperators line up
                    // by position.
                    List attOperators = new ArrayList();
                    for (Iterator it = attNames.iterator(); it.hasNext();) {
                        it.next();
                        attOperators.add(AttOperator.eq);
                    }


                    List attTuples = new ArrayList();

                    // one tuple per selected key, holding all of its primary key attributes
                    for (PrimaryKey ps : keys) {
                        AttTuple tuple = new AttTuple();
                        for (Iterator<Attribute> it = ps.getAttributeIterator(); it.hasNext();) {
                            Attribute attr = it.next();
                            tuple.add(attr);
                        }
                        attTuples.add(tuple);
                    }

                    return layer.searchByAttributes(columns, attNames, attOperators, attTuples, QueryParams.ALL_PARAMS);
                }
            }
        }

        throw new NoSelectionFoundException();
    }

    /**
     * All three of properties, mapWrapper and layerID must be set; execute throws "Command not
     * ready" otherwise.
     */
    public boolean isReadyToCallExecute() {
        if (properties != null
                && mapWrapper != null
                && layerID != null) {
            return true;
        }

        return false;
    }

    public void reset() {

    }

    public void setMapWrapper(MapWrapper mapWrapper) {
        this.mapWrapper = mapWrapper;
    }

    public void setLayerID(String layerID) {
        this.layerID = layerID;
    }

    /**
     * The first call runs execute and later calls return the cached set; if execute throws,
     * nothing is cached and the next call tries again.
     */
    public FeatureSet getFeatureSet() throws Exception {
        if (featureSet == null) {
            execute();
        }
        return featureSet;
    }




    /**
     * Collects the layer's column names in table order. A repeated name is prefixed with the table
     * name when the layer's helper is a DataBindingTableDescHelper: for columns ID, NAME, ID the
     * third becomes "<table>.ID". With any other helper the duplicate is kept as is. On an
     * exception the error is logged and the names gathered so far are returned.
     */
    public static List getColumnsNames(FeatureLayer layer) {
        List list = new ArrayList();

        try {
            TableInfo tableInfo = layer.getTableInfo();
            int columnCount = tableInfo.getColumnCount();

            for (int i = 0; i < columnCount; i++) {
                String name = tableInfo.getColumnName(i);
                if (list.contains(name)) {
                    if (layer.getTableDescHelper() instanceof DataBindingTableDescHelper) {
                        name = layer.getTableDescHelper().getTableName() + "." + name;
                    }
                }
                list.add(name);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return list;
    }

    /**
     * Copies the list into a new Vector in the same order; searchByPrimaryKey is given its columns
     * in this form.
     */
    public static Vector listToVector(List list) {
        Vector v = new Vector();

        int tot = list.size();
        for (int i=0; i<tot; i++) {
                    v.add(list.get(i));
        }
        
        return v;
    }


}

/*
 * Geocodes a data table by joining it to a geographic table. Each data row's key value is looked
 * up in the geographic key column, and each matching geographic feature gives one point, so a row
 * yields zero, one or several output features that carry its attributes. _save deletes any earlier
 * output files, records the output folder and name, and calls importData, which builds a lazy
 * FeatureSet through getFeatureSet, creates the output TAB table from its schema and streams the
 * features in. getDataColumnsNames must run before getValues because it stores the key column
 * index.
 */
package com.obbelio.map.tools.joindata;

import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableFactory;
import com.obbelio.map.util.MapJUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.tab.TABStyleFactory;
import com.zalberio.util.CacheManager;
import com.zalberio.util.CacheType;
import com.zalberio.util.DoublePoint;

import java.awt.Color;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Geocode extends AbstractJoinCommand {
    private static final Log log = LogFactory.getLog(Geocode.class);

    /**
     * Point style shared by all output features; both users call getCopy, so each feature gets its
     * own rendition.
     */
    final Rendition DEFAULT_RENDITION = TABStyleFactory.createPointStyle(
            "MapInfo Cartographic", (char) 58,
            12, Color.red, Color.black, 16);

    /**
     * Set up once in the constructor and reused for every search: geometry, primary key and
     * rendition are fetched, raster and label points are not, and the search type is MBR.
     */
    QueryParams QUERY_PARAMS = new QueryParams();

    DoublePoint NULL_DOUBLE_POINT = new DoublePoint(0, 0);

    /**
     * Position of dataTableId in the data table's columns, set by getDataColumnsNames and read by
     * getValues; stays -1 until then.
     */
    int indexDataKeyColum = -1;

    CoordSys coordSys;


    /**
     * Geographic layer, loaded by the first getGeocodingPoints call and reused afterwards;
     * coordSys holds its coordinate system.
     */
    FeatureLayer geoLayer;

    String xColumn;

    String yColumn;

    /**
     * Output folder and table name, both set by _save and read by addFeatureSet and by the schema
     * built in getFeatureSet.
     */
    String folderPath;

    String tableName;

    public Geocode() {
        QUERY_PARAMS.setGeometry(true);
        QUERY_PARAMS.setLabelPoint(false);
        QUERY_PARAMS.setPrimaryKey(true);
        QUERY_PARAMS.setRaster(false);
        QUERY_PARAMS.setRendition(true);
        QUERY_PARAMS.setSearchType(SearchType.mbr);
    }


    /**
     * Returns a preview whose first element is the column-name list without MapInfo_ID, followed
     * by the attribute lists of joined rows. maximum counts data rows that matched at least once,
     * not output rows: with maximum 2 and a first row matching three geographic features, the
     * sample holds the header, those 3 rows and the rows of the next matching data row. Rows
     * without a match are skipped and not counted.
     */
    public List getSample(int maximum) throws Exception {

        FeatureLayer layerData = getLayer(dataTable);

        List dataColumns = this.getDataColumnsNames(layerData);

        List sample = new ArrayList(5);

        sample.add(this.getColumnsNames(dataColumns));

        FeatureSet fs = layerData.searchAll(dataColumns, QUERY_PARAMS);
        try {
            TableInfo tableInfo = fs.getTableInfo();
            for (int i = 0; i < maximum;) {

                Feature dataFeature = fs.getNextFeature();

                if (dataFeature == null) {
                    break;
                }

                boolean haveMapInfo_ID = tableInfo.getColumnIndex("MapInfo_ID") != -1;
                List featureList = getValues(dataFeature, haveMapInfo_ID);
                if (featureList != null && featureList.size() > 0) {
                    List attributeLists = convertToAttributeList(featureList);
                    sample.addAll(attributeLists);
                    i++;
                }
            }
            return sample;
        } finally {
            // Runs even when matching throws, so the search is always released.
            fs.dispose();
        }
    }

    /**
     * Checks each column name against the MapInfo pattern and throws IllegalColumnNameException at
     * the first failure. As a side effect it records the key column index, then returns the names
     * with any MapInfo_ID removed.
     */
    List getDataColumnsNames(FeatureLayer layer) throws Exception {
        List list = new LinkedList();
        final TableInfo tableInfo = layer.getTableInfo();
        for (int i = 0; i < tableInfo.getColumnCount(); i++) {
            String columnName = tableInfo.getColumnName(i);
            list.add(columnName);

            if (!columnName.matches(AbstractJoinCommand.MAPINFO_TABLE_COLUMN_NAME_REGEX)) {
                throw new IllegalColumnNameException(columnName);
            }

        }

        // Taken from the full column list, MapInfo_ID included; -1 when dataTableId is not a
        // column.
        indexDataKeyColum = tableInfo.getColumnIndex(dataTableId);

        list.remove("MapInfo_ID");

        return list;
    }


    /**
     * Wraps the data search in a FeatureSet that expands rows on demand, so only one data row's
     * matches are buffered at a time. The geographic layer loaded here supplies only the
     * coordinate system for the schema.
     */
    FeatureSet getFeatureSet(final FeatureLayer layer, List dataColumns)
            throws Exception {
        final FeatureSet fs = layer.searchAll(dataColumns, QUERY_PARAMS);
        final TableInfo dataTableInfo = fs.getTableInfo();
        FeatureLayer geoLayer = getLayer(geoTable);
        final TableInfo refTableInfo = geoLayer.getTableInfo();
        final boolean haveMapInfo_ID = dataTableInfo.getColumnIndex("MapInfo_ID") != -1;

        return new FeatureSet() {
            Feature current;

            List values = new ArrayList();

            // next always clears current, so each call hands out the head of the buffer; null
            // means the buffer and the source are both exhausted.
            public Feature getNextFeature() throws Exception {
                next();
                if (current == null) {
                    if (values.isEmpty()) {
                        return null;
                    }
                    current = (Feature) values.remove(0);
                }
                return current;
            }

            // Skips each consecutive data row that has no match, until a row matches
            // or the source runs out.
            private boolean next() throws Exception {
                current = null;
                while (values.isEmpty()) {
                    Feature f = fs.getNextFeature();
                    if (f == null) {
                        break;
                    }
                    values = getValues(f, haveMapInfo_ID);
                }
                return !values.isEmpty();
            }

            public Rendition getRendition() throws Exception {
                return DEFAULT_RENDITION.getCopy();
            }


            // Output schema: the data columns minus MapInfo_ID, in the geographic table's
            // coordinate system, under the output table name. The loop runs over the reduced
            // count, so a trailing MapInfo_ID column is never reached.
            public TableInfo getTableInfo() throws Exception {
                int nColumns = -1;

                if (dataTableInfo.getColumnIndex("MapInfo_ID") != -1) {
                    nColumns = dataTableInfo.getColumnCount() - 1;
                }
                else {
                    nColumns = dataTableInfo.getColumnCount();
                }

                String[] columnNames = new String[nColumns];
                int[] columnTypes = new int[nColumns];

                for (int i = 0; i < nColumns; i++) {

                    //manage MapInfo_ID column
                    if (dataTableInfo.getColumnName(i).equals("MapInfo_ID")) {
                    }
                    else {
                        String columnName = dataTableInfo.getColumnName(i);
                        columnNames[i] = columnName;

                        if (!columnName.matches(
                                AbstractJoinCommand.MAPINFO_TABLE_COLUMN_NAME_REGEX)) {
                            throw new IllegalColumnNameException(columnName);
                        }

                        columnTypes[i] = dataTableInfo.getColumnType(i);
                    }
                }

                // Primary key info is carried over only when the data has no MapInfo_ID; otherwise
                // an empty array is passed.
                int[] pkInfo = new int[0];

                if (dataTableInfo.getColumnIndex("MapInfo_ID") == -1) {
                    pkInfo = dataTableInfo.getPrimaryKeyInfo();
                }

                return new TableInfoImpl(tableName,
                        refTableInfo.getCoordSys(),
                        columnNames, columnTypes, nColumns, pkInfo, false);
            }

            // Single pass only: the source cannot be restarted, and rewind always throws.
            public boolean isRewindable() {
                return false;
            }

            public void rewind() throws Exception {
                throw new Exception();
            }


            public void dispose() throws Exception {
                fs.dispose();
            }
        };
    }


    List getColumnsNames(List columns) throws Exception {
        List list = new LinkedList();
        list.addAll(columns);
        list.remove("MapInfo_ID");
        return list;
    }

    /**
     * Builds one output feature per geographic point that matches the row's key. Attributes are
     * copied, and a copy that throws becomes an empty string. The geometry is a point in mapj's
     * numeric coordinate system, which getGeocodingPoints has set to the geographic table's. No
     * match gives an empty list.
     */
    List getValues(Feature f, boolean haveMapInfo_ID) throws Exception {
        List retList = new LinkedList();
        Attribute key = f.getAttribute(indexDataKeyColum);


        Collection points = getGeocodingPoints(key);


        if (!points.isEmpty()) {

            for (Iterator it = points.iterator(); it.hasNext();) {
                DoublePoint point = (DoublePoint) it.next();

                Attribute[] attributes = new Attribute[f.getAttributeCount()];
                for (int i = 0; i < f.getAttributeCount(); i++) {
                    try {
                        attributes[i] = new Attribute(f.getAttribute(i));

                    }
                    catch (Exception e) {
                        log.error(
                                "Attribute value is null, this causing mapj to throw an exception, setting it to empty string in the catch clause...",
                                e);
                        attributes[i] = new Attribute("");
                    }
                }
                FeatureImpl newFeature = new FeatureImpl();
                newFeature.setAttributes(attributes);

                newFeature.setGeometry(new PointGeometryImpl(point,
                        mapj.getNumericCoordSys()));
                newFeature.setRendition(DEFAULT_RENDITION.getCopy());

                // Drops the last attribute, whatever it holds: a row with 4 attributes keeps the
                // first 3.
                if (haveMapInfo_ID) {
                    //remove last Attributes"MapInfo_ID"...
                    Attribute[] oldAttributes = newFeature.getAttributes();
                    Attribute[] newAttributes = new Attribute[oldAttributes.length -
                            1];
                    System.arraycopy(oldAttributes, 0, newAttributes, 0,
                            oldAttributes.length - 1);

                    newFeature.setAttributes(newAttributes);
                }

                retList.add(newFeature);

            }
        }
        return retList;
    }


    /**
     * Finds every geographic feature whose geoTableId value equals key, fetching only that column,
     * and returns one point per match. A point geometry gives its own coordinates; other
     * geometries give their label point or, when that is null, the center of their bounds.
     */
    Collection getGeocodingPoints(Attribute key) throws Exception {
        if (geoLayer == null) {
            geoLayer = this.getLayer(geoTable);
            coordSys = geoLayer.getTableInfo().getCoordSys();
            mapj.setNumericCoordSys(coordSys);
        }


        Collection l = new ArrayList();
        // Set again on every call, not only on the first load, so the points read below and those
        // built in getValues share the geographic table's coordinate system.
        mapj.setNumericCoordSys(geoLayer.getTableInfo().getCoordSys());
        FeatureSet fs = MapJUtil.searchByAttribute(geoLayer,
                Arrays.asList(new String[] { geoTableId }),
                geoTableId, key, QUERY_PARAMS);
        try {

            Feature f = null;
            while ((f = fs.getNextFeature()) != null) {
                Geometry geometry = f.getGeometry();
                // type 1: point geometry
                if (geometry.getType() == Geometry.TYPE_POINT) {
                    PointGeometry pointGeometry = (PointGeometry) geometry;
                    DoublePoint point = pointGeometry.getPoint(null);
                    l.add(point);
                }
                else {
                    // Any geometry that is not a point is cast to VectorGeometry.
                    VectorGeometry vectorGeometry = (VectorGeometry) geometry;

                    DoublePoint point = vectorGeometry.getLabelPoint(null);
                    if (point == null) {
                        point = vectorGeometry.getBounds().center();
                    }

                    l.add(point);
                }
            }

        }
        finally {
            fs.dispose();
        }



        return l;
    }



    /**
     * Runs _save, then reopens the written table through a ServerContext rooted at the output
     * folder and returns it.
     */
    public Table save() throws Exception {
        String[] args = new String[] { Geocode.class.getName(), dataTable,
                dataTableId, geoTable, geoTableId, newTable };

        _save();

        File file = new File(newTable);
        File folder = file.getParentFile();

        TableFactory tableFactory = new ServerContext(folder).getTableFactory();
        return tableFactory.createTable(file);
    }


    /**
     * Arguments in order: data table, data key column, geographic table, geographic key column,
     * output table path. The exit status is 0 on success and 1 on any Throwable, which is logged.
     */
    public static void main(String[] args) throws Exception {
        try {
            AbstractJoinCommand cmd = new Geocode();
            cmd.setDataTable(args[0]);
            cmd.setDataTableID(args[1]);
            cmd.setGeoTable(args[2]);
            cmd.setGeoTableID(args[3]);
            cmd.setNewTableName(args[4]);
            cmd._save();
            System.exit(0);
        }
        catch (Throwable e) {
            log.error("", e);
            System.exit(1);
        }
    }






    /**
     * Get Columns Field Names
     *
     * @param list List
     * @return String[]
     */
    String[] getFields(List list) {
        // Copies the list into a String array; a non-String element makes toArray throw
        // ArrayStoreException.
        String[] fields = new String[list.size()];
        fields = (String[])list.toArray(fields);
        return fields;
    }

    /**
     * Get type from attribute
     *
     * @param list List
     * @return Class[]
     */
    Class[] getTypes(List list) {
        // Maps each Attribute to the runtime class of its value, in list order; the count check
        // throws if the iterator yields fewer elements than the list's size.
        Class[] types = new Class[list.size()];
        Iterator it = list.iterator();
        int i = 0;
        while (it.hasNext()) {
            types[i] = ( (Attribute) it.next()).get().getClass();
            i++;
        }
        if (i != types.length) {
            throw new RuntimeException();
        }
        return types;
    }

    /**
     * Import Data
     *
     * @param newLayer FeatureLayer
     * @throws Exception
     */
    void importData(FeatureLayer newLayer) throws Exception {

        // getDataColumnsNames is evaluated before getFeatureSet runs, so the key index is set
        // before any row is matched. The output table is created from the wrapper's schema and
        // then filled. The feature set is disposed in all cases, while the shared mapj's layers
        // are cleared only on success.
        FeatureLayer layerData = getLayer(dataTable);

        FeatureSet featureSet = getFeatureSet(layerData, getDataColumnsNames(layerData));
        try {
            TableInfo tableInfo = featureSet.getTableInfo();
            MapJUtil.createTable(folderPath, tableInfo);
            addFeatureSet(featureSet);
            log.debug("all features added");
        }
        finally {
            featureSet.dispose();
        }
        mapj.getLayers().removeAll();

    }


    /**
     * Opens folderPath/tableName through the TAB data provider in a fresh MapJ and appends every
     * feature the set yields.
     */
    private void addFeatureSet(FeatureSet featureSet)
        throws Exception {


        DataProviderHelper dph =
            new TABDataProviderHelper(folderPath);
        TableDescHelper tdh =
            new TABTableDescHelper(tableName);
        DataProviderRef ref =
            new LocalDataProviderRef(dph);
        MapJ mapJ = new MapJ();



        Layers layers = mapJ.getLayers();
        FeatureLayer layer = (FeatureLayer) layers.addLayer(ref, tdh, "test");


        // Changes the default locale of the whole JVM and does not restore it, so later
        // locale-dependent formatting anywhere in the process is affected.
        Locale.setDefault(Locale.CANADA);
        layer.addFeatureSet(featureSet);

        // Each cache is cleared in its own try, and a failure is only logged, so one failure
        // neither skips the other nor fails the save.
        try {
            CacheManager.clearLocalCache(CacheType.TABFILE_CACHE);
        }
        catch (Exception e) {
            log.error("", e);
        }

        try {
            CacheManager.clearLocalCache(CacheType.TABLEINFO_CACHE);
        }
        catch (Exception e) {
            log.error("", e);
        }

    }


    /**
     * Deletes every file in the output folder whose name is the table name followed by a dot: for
     * the output path /out/towns, towns.tab and towns.dat go while townsA.tab stays. The folder
     * path and name are then stored for addFeatureSet and for the schema.
     */
    public void _save() throws Exception {
        File file = new File(newTable);
        final String tableName = file.getName();
        File[] files = file.getParentFile().listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(tableName + ".");
            }});
        for (int i = 0; i < files.length; i++) {
            log.debug("deleting " + files[i]);
            files[i].delete();
        }
        File newTableFile = new File(newTable);

        File folder = newTableFile.getParentFile();
        folderPath = newTableFile.getParent();
        this.tableName = newTableFile.getName();
        String id = newTableFile.getName();

        /**
         * Create an TAB file destination
         */
        MapJ mapj = new MapJ();

        // This local MapJ is separate from the shared field; the layer added here is passed to
        // importData.
        TABDataProviderHelper dph = new TABDataProviderHelper(folderPath);
        TABTableDescHelper tdh = new TABTableDescHelper(tableName);
        FeatureLayer layer = (FeatureLayer) mapj.getLayers().addLayer(new LocalDataProviderRef(dph),
                                                     tdh,
                                                     tableName);

        importData(layer);

    }

}

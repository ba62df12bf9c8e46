/* Stand-in for the mapping engine: a provider of tables held in memory. Features are added, changed and removed
   through UpdateableDataProvider, their geometries taken into the coordinate system of the table; searches filter
   them by the bounds of their geometries (a point, centre or rectangle given in another coordinate system is taken
   into that of the rows; radius distances are measured in metres, on the sphere for longitude/latitude), by
   attribute values or by key, and hand the geometries back in the coordinate system the query gives, with the key
   columns after the columns asked for where the query fetches the key. The TAB,
   shape, WMS and JDBC kinds of this stand-in keep their rows the same way. */
package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.UpdateableDataProvider;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.GeometryImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationDataProvider implements UpdateableDataProvider, Serializable {

    /** The rows of one table and the next key to give. */
    protected static class Table implements Serializable {
        public TableInfo tableInfo;
        public final List<Feature> features = new ArrayList<Feature>();
        int nextKey = 1;

        public Table(TableInfo tableInfo) {
            this.tableInfo = tableInfo;
        }
    }

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;

    private final TableInfo tableInfo;
    private final Map<String, Table> tables = new HashMap<String, Table>();

    public AnnotationDataProvider(AnnotationDataProviderHelper helper) {
        this(helper.getTableInfo());
    }

    protected AnnotationDataProvider(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    /** The table the helper names; this kind makes an empty one on first use. */
    protected Table getTable(TableDescHelper tableDescHelper) throws Exception {
        synchronized (tables) {
            String name = tableDescHelper.getTableName();
            Table table = tables.get(name);
            if (table == null) {
                table = new Table(newTableInfo(tableDescHelper));
                tables.put(name, table);
            }
            return table;
        }
    }

    /** The columns of a new table: the helper's, else none. */
    protected TableInfo newTableInfo(TableDescHelper tableDescHelper) throws Exception {
        return tableInfo != null ? tableInfo : new TableInfoImpl(tableDescHelper.getTableName(),
                tableDescHelper.getCoordSys(), new String[0], new int[0], 0, null, false);
    }

    public void dispose() throws Exception {
    }

    public TableInfo getTableInfo(TableDescHelper tableDescHelper) throws Exception {
        return getTable(tableDescHelper).tableInfo;
    }

    /** A filter on the rows of a table. */
    protected interface Filter {
        boolean accept(Feature feature) throws Exception;
    }

    /** The rows that pass the filter, with the given columns (all when null), their geometries in coordSys. */
    protected FeatureSet select(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
            QueryParams queryParams, Filter filter) throws Exception {
        Table table = getTable(tableDescHelper);
        TableInfo info = table.tableInfo;
        if (columns == null) {
            columns = new String[info.getColumnCount()];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = info.getColumnName(i);
            }
        }
        // a query that fetches the key gets the key columns it doesn't ask for, after those it asks for
        if (queryParams == null || queryParams.getPrimaryKey()) {
            List<String> asked = new ArrayList<String>(Arrays.asList(columns));
            for (int key : info.getPrimaryKeyInfo()) {
                boolean among = false;
                for (String column : columns) {
                    among |= info.getColumnIndex(column) == key;
                }
                if (!among) {
                    asked.add(info.getColumnName(key));
                }
            }
            columns = asked.toArray(new String[asked.size()]);
        }
        int[] indexes = new int[columns.length];
        int[] types = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            indexes[i] = info.getColumnIndex(columns[i]);
            types[i] = indexes[i] < 0 ? 7 : info.getColumnType(indexes[i]);
        }
        // the key columns that are among the selected ones, at their new places
        int[] keys = info.getPrimaryKeyInfo();
        int[] outKeys = new int[keys.length];
        int kept = 0;
        for (int k = 0; k < keys.length; k++) {
            for (int i = 0; i < columns.length; i++) {
                if (indexes[i] == keys[k]) {
                    outKeys[kept++] = i;
                    break;
                }
            }
        }
        TableInfo outInfo = new TableInfoImpl(info.getName(), info.getCoordSys(), columns, types, columns.length,
                kept == keys.length ? outKeys : null, info.hasRaster());
        boolean geometry = queryParams == null || queryParams.getGeometry();
        boolean rendition = queryParams == null || queryParams.getRendition();
        boolean labelRendition = queryParams == null || queryParams.getLabelRendition();
        List<Feature> out = new ArrayList<Feature>();
        synchronized (table) {
            for (Feature f : table.features) {
                if (filter != null && !filter.accept(f)) {
                    continue;
                }
                Attribute[] atts = new Attribute[columns.length];
                for (int i = 0; i < atts.length; i++) {
                    atts[i] = indexes[i] >= 0 && indexes[i] < f.getAttributeCount()
                            ? new Attribute(f.getAttribute(indexes[i])) : new Attribute();
                }
                Feature feature = new FeatureImpl(atts, f.getPrimaryKey(), geometry ? f.getGeometry() : null,
                        rendition ? f.getRendition() : null, labelRendition ? f.getLabelRendition() : null);
                out.add(geometry ? copy(feature, f.getPrimaryKey(), coordSys) : feature);
            }
        }
        return new ListFeatureSet(outInfo, out, rendition ? getRendition(table) : null);
    }

    /** The table's own rendition, which its features without one are drawn with; this kind has none. */
    protected Rendition getRendition(Table table) throws Exception {
        return null;
    }

    public FeatureSet queryAll(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
            QueryParams queryParams) throws Exception {
        return select(tableDescHelper, columns, coordSys, queryParams, null);
    }

    public FeatureSet queryInRect(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
            DoubleRect queryRect, final QueryParams queryParams) throws Exception {
        final DoubleRect rect = toRows(tableDescHelper, queryRect, coordSys);
        return select(tableDescHelper, columns, coordSys, queryParams, new Filter() {
            public boolean accept(Feature f) throws Exception {
                return inRegion(f, rect, queryParams);
            }
        });
    }

    public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
            Geometry region, final QueryParams queryParams) throws Exception {
        final DoubleRect rect = toRows(tableDescHelper, region.getBounds(), coordSys);
        return select(tableDescHelper, columns, coordSys, queryParams, new Filter() {
            public boolean accept(Feature f) throws Exception {
                return inRegion(f, rect, queryParams);
            }
        });
    }

    /** The features whose bounds hold the point, given in coordSys; no tolerance on screen is taken. */
    public FeatureSet queryAtPoint(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
            DoublePoint queryPoint, CoordSys screenCoordSys, QueryParams queryParams) throws Exception {
        final DoublePoint point = toRows(tableDescHelper, queryPoint, coordSys);
        return select(tableDescHelper, columns, coordSys, queryParams, new Filter() {
            public boolean accept(Feature f) throws Exception {
                Geometry g = f.getGeometry();
                if (g == null || g.getBounds() == null) {
                    return false;
                }
                // within the round-off of a coordinate transform
                DoubleRect b = g.getBounds();
                double e = 1e-9 * Math.max(1, Math.abs(point.x) + Math.abs(point.y));
                return point.x >= b.xmin - e && point.x <= b.xmax + e && point.y >= b.ymin - e && point.y <= b.ymax + e;
            }
        });
    }

    /** The features whose bounds come within the radius (in unit) of the centre, given in coordSys. */
    public FeatureSet queryInRadius(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
            DoublePoint queryCenter, double radius, Unit unit, QueryParams queryParams) throws Exception {
        final DoublePoint center = toRows(tableDescHelper, queryCenter, coordSys);
        final CoordSys rows = getTable(tableDescHelper).tableInfo.getCoordSys();
        final double meters = unit instanceof LinearUnit ? LinearUnit.meter.convert(radius, (LinearUnit) unit) : radius;
        return select(tableDescHelper, columns, coordSys, queryParams, new Filter() {
            public boolean accept(Feature f) throws Exception {
                Geometry g = f.getGeometry();
                if (g == null || g.getBounds() == null) {
                    return false;
                }
                DoubleRect b = g.getBounds();
                // the nearest point of the bounds
                double x = Math.max(b.xmin, Math.min(center.x, b.xmax));
                double y = Math.max(b.ymin, Math.min(center.y, b.ymax));
                if (rows == null || rows.isLongLat()) {
                    double lat1 = Math.toRadians(center.y), lat2 = Math.toRadians(y);
                    double sinLat = Math.sin((lat2 - lat1) / 2), sinLon = Math.sin(Math.toRadians(x - center.x) / 2);
                    double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
                    return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))) <= meters;
                }
                return Math.hypot(x - center.x, y - center.y) * rows.getUnits().getMeters() <= meters;
            }
        });
    }

    /** A rectangle of coordSys in the coordinates of the table's rows. */
    private DoubleRect toRows(TableDescHelper tableDescHelper, DoubleRect rect, CoordSys coordSys) throws Exception {
        DoubleRect out = new DoubleRect(rect);
        CoordSys rows = getTable(tableDescHelper).tableInfo.getCoordSys();
        if (coordSys != null && rows != null && !coordSys.equivalent(rows)) {
            new CoordTransform(coordSys, rows).forward(out);
        }
        return out;
    }

    /** A point of coordSys in the coordinates of the table's rows. */
    private DoublePoint toRows(TableDescHelper tableDescHelper, DoublePoint point, CoordSys coordSys) throws Exception {
        DoublePoint out = new DoublePoint(point);
        CoordSys rows = getTable(tableDescHelper).tableInfo.getCoordSys();
        if (coordSys != null && rows != null && !coordSys.equivalent(rows)) {
            new CoordTransform(coordSys, rows).forward(out);
        }
        return out;
    }

    public FeatureSet queryByAttribute(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
            final Attribute attribute, String columnName, QueryParams queryParams) throws Exception {
        final int index = columnIndex(tableDescHelper, columnName);
        return select(tableDescHelper, columns, coordSys, queryParams, new Filter() {
            public boolean accept(Feature f) throws Exception {
                return attribute.equals(f.getAttribute(index));
            }
        });
    }

    public FeatureSet queryByAttributes(TableDescHelper tableDescHelper, CoordSys coordSys, List columns,
            List searchColumns, List operators, final List tuples, QueryParams queryParams) throws Exception {
        final int[] indexes = new int[searchColumns.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = columnIndex(tableDescHelper, (String) searchColumns.get(i));
        }
        String[] cols = columns == null ? null : (String[]) columns.toArray(new String[columns.size()]);
        return select(tableDescHelper, cols, coordSys, queryParams, new Filter() {
            public boolean accept(Feature f) throws Exception {
                for (Object o : tuples) {
                    AttTuple tuple = (AttTuple) o;
                    boolean all = true;
                    for (int i = 0; i < indexes.length && all; i++) {
                        Attribute a = f.getAttribute(indexes[i]);
                        Attribute b = tuple.get(i);
                        all = a.isNull() ? b.isNull() : a.equals(b);
                    }
                    if (all) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
            PrimaryKey[] keys, QueryParams queryParams) throws Exception {
        final List<PrimaryKey> keyList = java.util.Arrays.asList(keys);
        return select(tableDescHelper, columns, coordSys, queryParams, new Filter() {
            public boolean accept(Feature f) throws Exception {
                return keyList.contains(f.getPrimaryKey());
            }
        });
    }

    public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String columnName,
            QueryParams queryParams) throws Exception {
        return new BruteForceColumnStatistics(this, tableDescHelper, columnName);
    }

    public PrimaryKey addFeature(TableDescHelper tableDescHelper, Feature feature) throws Exception {
        Table table = getTable(tableDescHelper);
        synchronized (table) {
            PrimaryKey key = feature.getPrimaryKey();
            if (key == null) {
                key = new PrimaryKey(new Attribute(table.nextKey++));
            }
            table.features.add(copy(feature, key, table.tableInfo.getCoordSys()));
            return key;
        }
    }

    public PrimaryKey updateFeature(TableDescHelper tableDescHelper, PrimaryKey primaryKey, Feature feature)
            throws Exception {
        Table table = getTable(tableDescHelper);
        synchronized (table) {
            int i = indexOf(table, primaryKey);
            if (i < 0) {
                throw new IllegalArgumentException("No feature with key " + primaryKey);
            }
            table.features.set(i, copy(feature, primaryKey, table.tableInfo.getCoordSys()));
            return primaryKey;
        }
    }

    public void deleteFeature(TableDescHelper tableDescHelper, PrimaryKey primaryKey) throws Exception {
        Table table = getTable(tableDescHelper);
        synchronized (table) {
            int i = indexOf(table, primaryKey);
            if (i >= 0) {
                table.features.remove(i);
            }
        }
    }

    private static int indexOf(Table table, PrimaryKey key) throws Exception {
        for (int i = 0; i < table.features.size(); i++) {
            if (key.equals(table.features.get(i).getPrimaryKey())) {
                return i;
            }
        }
        return -1;
    }

    /** A copy of the feature under the key, its geometry taken into the coordinate system of the rows. */
    private static Feature copy(Feature feature, PrimaryKey key, CoordSys rows) throws Exception {
        FeatureImpl f = new FeatureImpl(feature);
        f.setPrimaryKey(key);
        Geometry g = f.getGeometry();
        CoordSys from = g instanceof GeometryImpl ? ((GeometryImpl) g).getCoordSys() : null;
        if (from == null || rows == null || from.equivalent(rows)) {
            return f;
        }
        CoordTransform transform = new CoordTransform(from, rows);
        if (g instanceof PointGeometryImpl) {
            DoublePoint p = ((PointGeometryImpl) g).getPoint(null);
            transform.forward(p);
            f.setGeometry(new PointGeometryImpl(p, rows));
        } else if (g instanceof VectorGeometry) {
            VectorGeometry v = (VectorGeometry) g;
            PointList[] lists = new PointList[v.getPointListCount()];
            v.rewind();
            for (int i = 0; i < lists.length; i++) {
                PointList list = v.getNextPointList();
                double[] points = new double[2 * list.getPointCount()];
                list.getNextPoints(points, 0, list.getPointCount());
                transform.forward(points, list.getPointCount());
                lists[i] = new PointListImpl(points);
            }
            v.rewind();
            f.setGeometry(new VectorGeometryImpl(g.getType(), rows, lists));
        }
        return f;
    }

    private int columnIndex(TableDescHelper tableDescHelper, String column) throws Exception {
        int index = getTable(tableDescHelper).tableInfo.getColumnIndex(column);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown column: " + column);
        }
        return index;
    }

    /** Whether the geometry's bounds meet the rect as the search type asks (wholly inside for entire). */
    protected static boolean inRegion(Feature f, DoubleRect rect, QueryParams queryParams) throws Exception {
        Geometry g = f.getGeometry();
        if (g == null || g.getBounds() == null) {
            return false;
        }
        DoubleRect b = g.getBounds();
        return queryParams != null && queryParams.getSearchType() == SearchType.entire ? rect.contains(b)
                : rect.intersects(b);
    }

    /** A rewindable set over a list of features, with the rendition of their table. */
    public static class ListFeatureSet implements FeatureSet {
        private final TableInfo tableInfo;
        private final List<Feature> features;
        private final Rendition rendition;
        private int next;

        public ListFeatureSet(TableInfo tableInfo, List<Feature> features, Rendition rendition) {
            this.tableInfo = tableInfo;
            this.features = features;
            this.rendition = rendition;
        }

        public Feature getNextFeature() {
            return next < features.size() ? features.get(next++) : null;
        }

        public TableInfo getTableInfo() {
            return tableInfo;
        }

        public Rendition getRendition() {
            return rendition;
        }

        public boolean isRewindable() {
            return true;
        }

        public void rewind() {
            next = 0;
        }

        public void dispose() {
        }
    }
}

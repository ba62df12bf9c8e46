/* Stand-in for the mapping engine: the features of a data binding: each TAB feature joined, on the join columns,
   to the first bound row with the same values. The bound rows are read from the JDBC provider (a JDBCDataProvider)
   as a query, and their column types are given by convertColType. With a TAB feature set, its features without a
   bound row are kept, with null bound values, when the helper asks for it; with a query, the TAB features are
   those whose join values the query returned. */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataBindingFeatureSet implements FeatureSet {

    private final List<Feature> features = new ArrayList<Feature>();
    private DataBindingTableInfo tableInfo;
    private Rendition rendition;
    private int next;

    public DataBindingFeatureSet(String[] columns, FeatureSet tabFeatureSet,
            DataBindingTableDescHelper tableDescHelper, DataProvider jdbcDataProvider) throws Exception {
        Map<String, Attribute[]> rows = new HashMap<String, Attribute[]>();
        String[] bindNames = readBindRows(jdbcDataProvider, buildQuery(columns, tableDescHelper), tableDescHelper,
                rows, null);
        join(tabFeatureSet, tableDescHelper, bindNames, columns, rows, tableDescHelper.isReturnNonBoundTABRecord());
    }

    public DataBindingFeatureSet(String[] columns, String[] bindColumns, String query,
            DataProvider jdbcDataProvider, DataProvider tabDataProvider, DataBindingTableDescHelper tableDescHelper,
            CoordSys coordSys, QueryParams queryParams) throws Exception {
        Map<String, Attribute[]> rows = new LinkedHashMap<String, Attribute[]>();
        List<AttTuple> tuples = new ArrayList<AttTuple>();
        String[] bindNames = readBindRows(jdbcDataProvider, query, tableDescHelper, rows, tuples);
        String[] tabJoin = tableDescHelper.getTABJoinColumns();
        AttOperator[] ops = new AttOperator[tabJoin.length];
        Arrays.fill(ops, AttOperator.eq);
        FeatureSet tabFeatureSet = tabDataProvider.queryByAttributes(tableDescHelper.getTABTableDescHelper(),
                coordSys, Arrays.asList(columns), Arrays.asList(tabJoin), Arrays.asList(ops), tuples, queryParams);
        join(tabFeatureSet, tableDescHelper, bindNames, bindColumns, rows, false);
    }

    /** The SQL that reads the bound columns and the join columns of the bind table or query. */
    private static String buildQuery(String[] columns, DataBindingTableDescHelper helper) {
        JDBCTableDescHelper bind = helper.getBindTableDescHelper();
        if (bind.isQuery()) {
            return bind.getQuery();
        }
        String q = bind.isUseQuotes() ? "\"" : "";
        String[] joins = helper.getBindJoinColumns();
        boolean aggregated = columns.length > 0 && helper.isColumnAggregated(columns[0]);
        StringBuffer sql = new StringBuffer("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            String col = q + columns[i] + q;
            sql.append(aggregated ? helper.getAggregation(columns[i]) + "(" + col + ") AS " + columns[i] : col);
            sql.append(", ");
        }
        StringBuffer joinList = new StringBuffer();
        for (int i = 0; i < joins.length; i++) {
            joinList.append(i > 0 ? ", " : "").append(q).append(joins[i]).append(q);
        }
        sql.append(joinList).append(" FROM ").append(q);
        if (bind.getOwner() != null) {
            sql.append(bind.getOwner()).append(q).append(".").append(q);
        }
        sql.append(bind.getTableName()).append(q);
        if (aggregated) {
            sql.append(" GROUP BY ").append(joinList);
        }
        return sql.toString();
    }

    /**
     * Reads the rows of the query: for each distinct join key the first row's values of the other columns.
     * Fills the join tuples when asked. Returns the names of the other columns, whose types are kept for
     * the table info.
     */
    private String[] readBindRows(DataProvider jdbcDataProvider, String query, DataBindingTableDescHelper helper,
            Map<String, Attribute[]> rows, List<AttTuple> tuples) throws Exception {
        JDBCFeatureSet fs = (JDBCFeatureSet) jdbcDataProvider.queryAll(new JDBCTableDescHelper(query), null, null,
                null);
        try {
            ResultSetMetaData meta = fs.getMetaData();
            String[] joins = helper.getBindJoinColumns();
            int[] joinIdx = new int[joins.length];
            List<Integer> dataIdx = new ArrayList<Integer>();
            int[] types = new int[meta.getColumnCount() + 1];
            for (int c = 1; c <= meta.getColumnCount(); c++) {
                types[c] = convertColType(meta.getColumnType(c), meta.getColumnTypeName(c));
                String name = meta.getColumnName(c).trim();
                int j = indexOfIgnoreCase(joins, name);
                if (j >= 0) {
                    joinIdx[j] = c;
                } else {
                    dataIdx.add(c);
                }
            }
            String[] names = new String[dataIdx.size()];
            bindTypes = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = meta.getColumnName(dataIdx.get(i)).trim();
                bindTypes[i] = types[dataIdx.get(i)];
            }
            ResultSet rs = fs.getResultSet();
            while (rs.next()) {
                Attribute[] key = new Attribute[joins.length];
                for (int j = 0; j < key.length; j++) {
                    key[j] = JDBCFeatureSet.read(rs, joinIdx[j], types[joinIdx[j]]);
                }
                String k = key(key);
                if (rows.containsKey(k)) {
                    continue;
                }
                Attribute[] data = new Attribute[names.length];
                for (int i = 0; i < data.length; i++) {
                    data[i] = JDBCFeatureSet.read(rs, dataIdx.get(i), bindTypes[i]);
                }
                rows.put(k, data);
                if (tuples != null) {
                    AttTuple tuple = new AttTuple();
                    tuple.addAll(Arrays.asList(key));
                    tuples.add(tuple);
                }
            }
            return names;
        } finally {
            fs.dispose();
        }
    }

    private int[] bindTypes;

    /**
     * Joins the TAB features to the bound rows and builds the table info: TAB columns, then the requested bound
     * columns that the TAB table does not have.
     */
    private void join(FeatureSet tabFeatureSet, DataBindingTableDescHelper helper, String[] bindNames,
            String[] requested, Map<String, Attribute[]> rows, boolean keepNonBound) throws Exception {
        try {
            TableInfo tabInfo = tabFeatureSet.getTableInfo();
            rendition = tabFeatureSet.getRendition();
            List<String> names = new ArrayList<String>();
            List<Integer> types = new ArrayList<Integer>();
            for (int i = 0; i < tabInfo.getColumnCount(); i++) {
                names.add(tabInfo.getColumnName(i));
                types.add(tabInfo.getColumnType(i));
            }
            List<Integer> kept = new ArrayList<Integer>();
            for (int i = 0; i < bindNames.length; i++) {
                if (tabInfo.getColumnIndex(bindNames[i]) < 0 && indexOfIgnoreCase(requested, bindNames[i]) >= 0) {
                    kept.add(i);
                    names.add(bindNames[i]);
                    types.add(bindTypes[i]);
                }
            }
            int[] typeArray = new int[types.size()];
            for (int i = 0; i < typeArray.length; i++) {
                typeArray[i] = types.get(i);
            }
            tableInfo = new DataBindingTableInfo("", tabInfo.getCoordSys(), names.toArray(new String[names.size()]),
                    typeArray, kept.isEmpty() ? -1 : tabInfo.getColumnCount(), tabInfo.getPrimaryKeyInfo(),
                    tabInfo.hasRaster(), tabInfo.getBounds());

            String[] tabJoin = helper.getTABJoinColumns();
            int[] tabJoinIdx = new int[tabJoin.length];
            for (int j = 0; j < tabJoin.length; j++) {
                tabJoinIdx[j] = tabInfo.getColumnIndex(tabJoin[j]);
            }
            Feature f;
            while ((f = tabFeatureSet.getNextFeature()) != null) {
                Attribute[] key = new Attribute[tabJoinIdx.length];
                for (int j = 0; j < key.length; j++) {
                    key[j] = f.getAttribute(tabJoinIdx[j]);
                }
                Attribute[] row = rows.get(key(key));
                if (row == null && !keepNonBound) {
                    continue;
                }
                Attribute[] values = new Attribute[kept.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row != null ? row[kept.get(i)] : new Attribute();
                }
                features.add(new DataBindingFeature(f, values, tableInfo, null, null));
            }
        } finally {
            tabFeatureSet.dispose();
        }
    }

    /** A key that is equal for equal values, numbers compared by value whatever their type. */
    private static String key(Attribute[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            Attribute a = values[i];
            sb.append(a == null || a.isNull() ? "\u0000" : a.isNumeric() ? String.valueOf(a.getDouble()) : a.getString());
            sb.append('\u0001');
        }
        return sb.toString();
    }

    private static int indexOfIgnoreCase(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The column type code (see TableInfo) of a JDBC column; -1 for a type that is not read. */
    protected int convertColType(int dbType, String colType) {
        return JDBCFeatureSet.columnType(dbType, colType);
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
        features.clear();
    }
}

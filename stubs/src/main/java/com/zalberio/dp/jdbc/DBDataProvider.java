/* Stand-in for the mapping engine: reads a database layer through plain JDBC. Each query describes the layer
   again with the application's com.zalberio.dp.jdbc.DBLayerTableInfo (columns, key, x/y columns, coordinate
   system, from the helper or the database) and reads the rows of its table or query; the points of an x/y layer
   come from its x and y columns, while a geometry column in a database's own spatial format is not decoded (those
   features have no geometry). The rows are then searched like those of an in-memory table. The layer is read
   only. */
package com.zalberio.dp.jdbc;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.databinding.JDBCFeatureSet;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoublePoint;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DBDataProvider extends AnnotationDataProvider {

    private final DBDataProviderHelper helper;

    public DBDataProvider(DBDataProviderHelper helper) throws Exception {
        super((TableInfo) null);
        this.helper = helper;
        if (helper.getDriverClassName() != null) {
            Class.forName(helper.getDriverClassName());
        }
    }

    protected Table getTable(TableDescHelper tableDescHelper) throws Exception {
        DBTableDescHelper t = (DBTableDescHelper) tableDescHelper;
        Connection con = ConnectionFactory.getConnection(helper.getUrl(), helper.getConnectionProperties());
        try {
            TableInfo info;
            try {
                info = (TableInfo) Class.forName("com.zalberio.dp.jdbc.DBLayerTableInfo")
                        .getConstructor(DBTableDescHelper.class, Connection.class).newInstance(t, con);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            String sql = t.isTableLayer() ? "SELECT * FROM " + call(info, "getQuotedOwnerTableName")
                    : t.getQueryString();
            Statement stmt = con.createStatement();
            try {
                return read(t, info, (String) call(info, "getXColumn"), (String) call(info, "getYColumn"),
                        stmt.executeQuery(sql));
            } finally {
                stmt.close();
            }
        } finally {
            ConnectionFactory.putConnection(con);
        }
    }

    /** The table's style in the database's map catalog, if it has one. */
    protected Rendition getRendition(Table table) throws Exception {
        return (Rendition) call(table.tableInfo, "getLayerRendition");
    }

    private static Object call(Object target, String getter) throws Exception {
        return target.getClass().getMethod(getter).invoke(target);
    }

    private static Table read(DBTableDescHelper t, TableInfo info, String xColumn, String yColumn, ResultSet rs)
            throws Exception {
        int n = info.getColumnCount();
        int[] cols = new int[n];
        for (int i = 0; i < n; i++) {
            cols[i] = rs.findColumn(info.getColumnName(i));
        }
        int[] keyIdx = info.getPrimaryKeyInfo();
        Table table = new Table(info);
        int row = 0;
        while (rs.next()) {
            row++;
            Attribute[] atts = new Attribute[n];
            for (int i = 0; i < n; i++) {
                atts[i] = JDBCFeatureSet.read(rs, cols[i], info.getColumnType(i));
            }
            PrimaryKey key = new PrimaryKey(new Attribute(row));
            if (keyIdx != null && keyIdx.length > 0) {
                Attribute[] k = new Attribute[keyIdx.length];
                for (int i = 0; i < k.length; i++) {
                    k[i] = keyIdx[i] >= 0 ? atts[keyIdx[i]] : new Attribute();
                }
                key = new PrimaryKey(k);
            }
            PointGeometryImpl point = null;
            if (xColumn != null && yColumn != null) {
                double x = rs.getDouble(xColumn);
                boolean noX = rs.wasNull();
                double y = rs.getDouble(yColumn);
                if (!noX && !rs.wasNull()) {
                    point = new PointGeometryImpl(new DoublePoint(x, y), info.getCoordSys());
                }
            }
            Feature f = new FeatureImpl(atts, key, point, rendition(rs, t.getRenditionColumn(), t.getRenditionType()),
                    rendition(rs, t.getLabelRenditionColumn(), t.getLabelRenditionColumnType()));
            table.features.add(f);
        }
        return table;
    }

    private static Rendition rendition(ResultSet rs, String column, RenditionType type) throws Exception {
        String s = column != null ? rs.getString(column) : null;
        return s != null ? RenditionFactory.createRenditionFromString(s, type) : null;
    }

    public PrimaryKey addFeature(TableDescHelper tableDescHelper, Feature feature) {
        throw new UnsupportedOperationException("A database layer is read only.");
    }

    public PrimaryKey updateFeature(TableDescHelper tableDescHelper, PrimaryKey primaryKey, Feature feature) {
        throw new UnsupportedOperationException("A database layer is read only.");
    }

    public void deleteFeature(TableDescHelper tableDescHelper, PrimaryKey primaryKey) {
        throw new UnsupportedOperationException("A database layer is read only.");
    }
}

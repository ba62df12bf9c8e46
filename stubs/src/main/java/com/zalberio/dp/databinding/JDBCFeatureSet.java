/* Stand-in for the mapping engine: the rows of a JDBC result as features without geometry. The connection is
   handed back to ConnectionFactory on dispose. */
package com.zalberio.dp.databinding;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.Rendition;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

public class JDBCFeatureSet implements FeatureSet {

    private final ResultSet resultSet;
    private final Connection connection;
    private final TableInfo tableInfo;
    private final int[] types;
    private int row;

    public JDBCFeatureSet(ResultSet resultSet, DataProvider dataProvider, Connection connection,
            TableDescHelper tableDescHelper) throws Exception {
        this.resultSet = resultSet;
        this.connection = connection;
        ResultSetMetaData meta = resultSet.getMetaData();
        String[] names = new String[meta.getColumnCount()];
        types = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = meta.getColumnName(i + 1);
            types[i] = columnType(meta.getColumnType(i + 1), meta.getColumnTypeName(i + 1));
        }
        tableInfo = new TableInfoImpl(tableDescHelper.getTableName(), null, names, types, names.length, null, false);
    }

    ResultSetMetaData getMetaData() throws Exception {
        return resultSet.getMetaData();
    }

    ResultSet getResultSet() {
        return resultSet;
    }

    /** The column type code of a JDBC type (see TableInfo); other types are read as text. */
    public static int columnType(int sqlType, String typeName) {
        switch (sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
            return 1;
        case Types.TINYINT:
        case Types.SMALLINT:
            return "boolean".equalsIgnoreCase(typeName) ? 1 : 3;
        case Types.INTEGER:
            return 4;
        case Types.FLOAT:
            return 5;
        case Types.BIGINT:
        case Types.REAL:
        case Types.DOUBLE:
            return 6;
        case Types.NUMERIC:
        case Types.DECIMAL:
            return 9;
        case Types.DATE:
        case Types.TIME:
        case Types.TIMESTAMP:
            return 8;
        default:
            return 7;
        }
    }

    /** The value of a column read as the given column type code. */
    public static Attribute read(ResultSet rs, int column, int type) throws Exception {
        Attribute att = new Attribute();
        switch (type) {
        case 1:
            boolean b = rs.getBoolean(column);
            if (!rs.wasNull()) {
                att.set(b);
            }
            break;
        case 2:
        case 3:
        case 4:
            int i = rs.getInt(column);
            att.set(rs.wasNull() ? null : Integer.valueOf(i));
            break;
        case 5:
        case 6:
        case 9:
            double d = rs.getDouble(column);
            att.set(rs.wasNull() ? null : Double.valueOf(d));
            break;
        case 8:
            java.sql.Timestamp t = rs.getTimestamp(column);
            att.set(t == null ? null : new java.util.Date(t.getTime()));
            break;
        default:
            // a fixed-width CHAR column's padding is dropped; other text is kept as stored
            String s = rs.getString(column);
            att.set(s == null || rs.getMetaData().getColumnType(column) != Types.CHAR ? s : s.trim());
            break;
        }
        return att;
    }

    public Feature getNextFeature() throws Exception {
        if (!resultSet.next()) {
            return null;
        }
        Attribute[] atts = new Attribute[types.length];
        for (int i = 0; i < atts.length; i++) {
            atts[i] = read(resultSet, i + 1, types[i]);
        }
        return new FeatureImpl(atts, new PrimaryKey(new Attribute(++row)), null, null, null);
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    public Rendition getRendition() {
        return null;
    }

    public boolean isRewindable() {
        return false;
    }

    public void rewind() {
        throw new UnsupportedOperationException("A JDBC feature set reads forward only.");
    }

    public void dispose() throws Exception {
        try {
            Statement stmt = resultSet.getStatement();
            resultSet.close();
            if (stmt != null) {
                stmt.close();
            }
        } finally {
            ConnectionFactory.putConnection(connection);
        }
    }
}

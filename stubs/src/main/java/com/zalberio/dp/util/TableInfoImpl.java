/* Stand-in for the mapping engine: the columns, keys and bounds of a table, held in memory. */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;

public class TableInfoImpl implements TableInfo, Serializable {

    private String name;
    private CoordSys coordSys;
    private String[] columnNames = new String[0];
    private int[] columnTypes = new int[0];
    private int[] primaryKeyInfo = new int[0];
    private boolean hasRaster;
    private DoubleRect m_bounds;

    public TableInfoImpl() {
    }

    /** The first columnCount columns are kept; primaryKeyColumns are column indexes (null for none). */
    public TableInfoImpl(String name, CoordSys coordSys, String[] columnNames, int[] columnTypes, int columnCount,
            int[] primaryKeyColumns, boolean hasRaster) {
        this.name = name;
        this.coordSys = coordSys;
        this.columnNames = new String[columnCount];
        this.columnTypes = new int[columnCount];
        System.arraycopy(columnNames, 0, this.columnNames, 0, columnCount);
        System.arraycopy(columnTypes, 0, this.columnTypes, 0, columnCount);
        this.primaryKeyInfo = primaryKeyColumns == null ? new int[0] : primaryKeyColumns;
        this.hasRaster = hasRaster;
    }

    /** A copy of another table info. */
    public TableInfoImpl(TableInfo other) throws Exception {
        name = other.getName();
        coordSys = other.getCoordSys();
        int n = other.getColumnCount();
        columnNames = new String[n];
        columnTypes = new int[n];
        for (int i = 0; i < n; i++) {
            columnNames[i] = other.getColumnName(i);
            columnTypes[i] = other.getColumnType(i);
        }
        primaryKeyInfo = other.getPrimaryKeyInfo();
        hasRaster = other.hasRaster();
        m_bounds = other.getBounds();
    }

    public String getName() {
        return name;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }

    public void setCoordSys(CoordSys coordSys) {
        this.coordSys = coordSys;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int index) {
        return columnNames[index];
    }

    /** The index of the column, its name matched without regard to case; -1 when there is none. */
    public int getColumnIndex(String name) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public int getColumnType(int index) {
        return columnTypes[index];
    }

    public int[] getPrimaryKeyInfo() {
        return primaryKeyInfo;
    }

    public boolean hasRaster() {
        return hasRaster;
    }

    public DoubleRect getBounds() throws Exception {
        return m_bounds;
    }
}

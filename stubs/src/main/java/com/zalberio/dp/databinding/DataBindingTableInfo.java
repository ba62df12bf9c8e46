/* Stand-in for the mapping engine: the columns of a data binding: the TAB columns, then from firstBindColumn on
   (-1: none) the bound columns. */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.DoubleRect;

public class DataBindingTableInfo extends TableInfoImpl {

    private final int firstBindColumn;
    private final DoubleRect bounds;

    public DataBindingTableInfo(String name, CoordSys coordSys, String[] columnNames, int[] columnTypes,
            int firstBindColumn, int[] primaryKeyInfo, boolean hasRaster, DoubleRect bounds) {
        super(name, coordSys, columnNames, columnTypes, columnNames.length, primaryKeyInfo, hasRaster);
        this.firstBindColumn = firstBindColumn;
        this.bounds = bounds;
    }

    public DoubleRect getBounds() {
        return bounds;
    }

    public String[] getBindColumnNames() {
        int first = firstBindColumn < 0 ? getColumnCount() : firstBindColumn;
        String[] names = new String[getColumnCount() - first];
        for (int i = 0; i < names.length; i++) {
            names[i] = getColumnName(first + i);
        }
        return names;
    }

    /** Whether the column (ignoring case) is one of the TAB columns. */
    public boolean isTABAttribute(String name) {
        int tabCount = firstBindColumn < 0 ? getColumnCount() : firstBindColumn;
        for (int i = 0; i < tabCount; i++) {
            if (getColumnName(i).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}

/* Stand-in for the mapping engine: reads the records of a .DAT attribute file. */
package com.zalberio.dp.dat;

import com.zalberio.dp.Attribute;

public interface DATReader {

    void dispose();

    int getColumnInfoCount();

    ColumnInfo getColumnInfo(int index);

    int getRecordCount();

    boolean isDeleted(int record) throws Exception;

    Attribute getValue(int record, int column, Attribute attribute) throws Exception;
}

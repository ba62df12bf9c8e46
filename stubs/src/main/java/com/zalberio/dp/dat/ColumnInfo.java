/* Stand-in for the mapping engine: the descriptor of one .DAT column (name, type letter code, width; the decimals and flags are not kept). */
package com.zalberio.dp.dat;

public class ColumnInfo {

    private final String name;
    private final int type;
    private final int size;

    public ColumnInfo(String name, int type, int size, int decimals, int flags) {
        this.name = name;
        this.type = type;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }
}

/* Stand-in for the mapping engine: a database table (name, owner, quoting) or a query read by a JDBCDataProvider. */
package com.zalberio.dp.databinding;

import com.zalberio.dp.util.TableDescHelperImpl;

public class JDBCTableDescHelper extends TableDescHelperImpl {

    private final boolean useQuotes;
    private final String owner;
    private final String query;

    public JDBCTableDescHelper(String query) {
        this(null, false, null, query);
    }

    public JDBCTableDescHelper(String tableName, boolean useQuotes, String owner) {
        this(tableName, useQuotes, owner, null);
    }

    private JDBCTableDescHelper(String tableName, boolean useQuotes, String owner, String query) {
        super(tableName);
        this.useQuotes = useQuotes;
        this.owner = owner;
        this.query = query;
    }

    public boolean isQuery() {
        return query != null;
    }

    public boolean isTable() {
        return query == null;
    }

    public String getQuery() {
        return query;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isUseQuotes() {
        return useQuotes;
    }

    /** A bound table has no key of its own: none is given. */
    public String[] getPrimaryKeyColumns() {
        return new String[0];
    }
}

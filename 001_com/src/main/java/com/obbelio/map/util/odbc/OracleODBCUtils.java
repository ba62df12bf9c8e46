/*
 * Adapts the shared ODBC utilities to Oracle. The query is parsed with OracleSQLParser into
 * [owner, table] pairs, and the SRVR entry of an ODBC connection string is matched against the
 * configured connection names. Table, catalog, key and column questions are answered from the
 * Oracle dictionary views. setConnectionStringAndQuery has to run first, because it fills query,
 * tables and connectionName, which getTableSchema, getTableName and getIdColumns read. Checks that
 * receive a Connection log any failure and return false or null, while getIdColumns lets SQL
 * errors propagate.
 */
package com.obbelio.map.util.odbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OracleODBCUtils extends ODBCUtils {

    private String connectionString;
    /**
     * Key of the connection-string entry whose value is taken as the server name; the match is
     * case-sensitive, so "srvr=" is not recognised.
     */
    private static final String SERVER_PREFIX = "SRVR=";
    /**
     * Lists the columns of every primary or unique constraint for owner (first parameter) and
     * table (second). Rows from several constraints can mix, so it serves only as an existence
     * test.
     */
    public static final String UNIQUE_KEY_QUERY = " SELECT cols.column_name,"
            + "    cols.position "
            + " FROM all_constraints cons,"
            + "    all_cons_columns cols "
            + " WHERE cons.constraint_name = cols.constraint_name "
            + " AND cons.owner = cols.owner "
            + " AND cons.table_name = cols.table_name "
            + " AND constraint_type        in ('P', 'U') "
            + " AND cons.owner             = ? "
            + " AND cons.table_name        = ? ";
    /**
     * Lists the columns of every unique index for table owner (first parameter) and table
     * (second); the second existence test after the constraint query.
     */
    public static final String UNIQUE_INDEX_QUERY = " SELECT cols.column_name,"
            + "    cols.column_position "
            + " FROM all_indexes inds,"
            + "    all_ind_columns cols "
            + " WHERE inds.index_name = cols.index_name "
            + " AND inds.table_name = cols.table_name "
            + " AND inds.table_owner = cols.table_owner "
            + " AND uniqueness = 'UNIQUE' "
            + " AND inds.table_owner = ? "
            + " AND inds.table_name = ? ";
    /**
     * Returns the columns of exactly one constraint in position order. The inner query sorts
     * constraint types so 'P' precedes 'U', and rownum = 1 then picks the primary key when one
     * exists, else a unique constraint. It has four placeholders: owner and table, then owner and
     * table again.
     */
    public static final String UNIQUE_KEY_QUERY_2 = " SELECT cols.column_name column_name,"
            + "    cols.position pos "
            + " FROM all_constraints cons,"
            + "    all_cons_columns cols "
            + " WHERE cons.constraint_name = cols.constraint_name "
            + " AND cons.owner             = cols.owner "
            + " AND cons.table_name        = cols.table_name "
            + " AND cons.owner             = ? "
            + " AND cons.table_name        = ? "
            + " AND cons.constraint_name   = "
            + "   (SELECT constraint_name "
            + "   FROM "
            + "     (SELECT constraint_name, "
            + "       constraint_type "
            + "     FROM all_constraints "
            + "     WHERE constraint_type IN ('P', 'U') "
            + "     AND owner              = ? "
            + "     AND table_name         = ? "
            + "     ORDER BY constraint_type "
            + "     ) "
            + "   WHERE rownum = 1 "
            + "   ) "
            + " ORDER BY pos ";
    /**
     * Index counterpart of UNIQUE_KEY_QUERY_2 with the same four placeholders. The inner query has
     * no ordering, so when a table has several unique indexes the query does not fix which one
     * rownum = 1 returns.
     */
    public static final String UNIQUE_INDEX_QUERY_2 = " SELECT cols.column_name column_name,"
            + "    cols.column_position pos "
            + " FROM all_indexes inds,"
            + "    all_ind_columns cols "
            + " WHERE inds.index_name = cols.index_name "
            + " AND inds.owner        = cols.table_owner "
            + " AND inds.table_name   = cols.table_name "
            + " AND inds.table_owner  = ? "
            + " AND inds.table_name   = ? "
            + " AND inds.index_name   = "
            + "   (SELECT index_name "
            + "   FROM "
            + "     (SELECT index_name "
            + "     FROM all_indexes "
            + "     WHERE uniqueness = 'UNIQUE' "
            + "     AND table_owner  = ? "
            + "     AND table_name   = ? "
            + "     ) "
            + "   WHERE rownum = 1 "
            + "   ) "
            + " ORDER BY pos ";

    public OracleODBCUtils() throws IOException {
        super();
    }

    @Override
    protected String getConnectionNameFromConnectionString(String connectionString, String userName) {
        String serverName = null;
        String[] parts = connectionString.split(";");
        for (String part : parts) {
            // A later SRVR entry overwrites an earlier one.
            if (part.startsWith(SERVER_PREFIX)) {
                serverName = part.substring(SERVER_PREFIX.length());
            }
        }
        if (serverName != null) {
            String simpleConnection = null;
            String compoundConnection = null;
            String compoundName = userName == null ? serverName : serverName + "%" + userName;//'<dsn>%<user>' connections
            String[] cons = utils.getConnectionNames();
            for (String con : cons) {
                // The bare-name test runs first, so with a null user, where compoundName equals
                // serverName, the compound branch can never be taken.
                if (con.equalsIgnoreCase(serverName)) {
                    simpleConnection = con;
                } else if (con.equalsIgnoreCase(compoundName)) {
                    compoundConnection = con;
                }
            }
            return compoundConnection == null ? simpleConnection : compoundConnection;
        }
        return null;
    }

    @Override
    public boolean isCatalogExists(Connection con) {
        try {
            PreparedStatement stmt = con.prepareStatement(
                    "select count(*) from all_tables where table_name = 'MAPINFO_MAPCATALOG' and owner = 'MAPINFO'");
            ResultSet result = stmt.executeQuery();
            result.next();
            long count = result.getLong(1);
            return count == 1;
        } catch (Exception ex) {
            log.error("Can't open the connection", ex);
            return false;
        }
    }

    @Override
    public void setConnectionStringAndQuery(String connectionString, String query) {
        setQuery(query);
        this.connectionString = connectionString;
        String userName = null;
        // Guards against an empty table list or an empty first entry; userName then stays null and
        // only the bare server name can match.
        if (tables != null && tables.size() > 0 && tables.get(0).length > 0) {
            userName = tables.get(0)[0];
        }
        connectionName = getConnectionNameFromConnectionString(connectionString, userName);
    }

    /**
     * Replaces the parser and recomputes descriptiveTable and tables from the new query text.
     */
    protected void setQuery(String query) {
        this.query = query;
        parser = new OracleSQLParser(query);
        descriptiveTable = parser.isDescriptiveTable();
        tables = parser.getTables();
    }

    @Override
    protected boolean isTableExists(String[] table, Connection con) {
        try {
            PreparedStatement stmt = con.prepareStatement("select count(*) from all_tables where table_name = ? and owner = ?");
            stmt.setString(1, table[1].toUpperCase());
            stmt.setString(2, table[0].toUpperCase());
            ResultSet result = stmt.executeQuery();
            result.next();
            long count = result.getLong(1);
            return count == 1;
        } catch (Exception ex) {
            log.error("Can't open the connection", ex);
            return false;
        }
    }

    @Override
    public boolean isTableInCatalog(String[] table, Connection con) {
        try {
            PreparedStatement stmt = con.prepareStatement(
                    "select count(*) from mapinfo.mapinfo_mapcatalog where trim(tablename) = ? and trim(ownername) = ?");
            stmt.setString(1, table[1]);
            stmt.setString(2, table[0]);
            ResultSet result = stmt.executeQuery();
            result.next();
            long count = result.getLong(1);
            return count == 1;
        } catch (Exception ex) {
            log.error("Can't open the connection", ex);
            return false;
        }
    }

    /**
     * Splits on ';' and then on '='. An entry without exactly one '=' is dropped (for example
     * "PWD=a=b"), and a repeated key keeps its last value.
     */
    private Map<String, String> parseConnectionString(String connectionString) {
        Map<String, String> result = new HashMap<>();
        String[] parts = connectionString.split(";");
        for (String part : parts) {
            String[] split = part.split("=");
            if (split.length == 2) {
                result.put(split[0], split[1]);
            }
        }
        return result;
    }

    @Override
    public boolean isTableHasUniqueKey(String[] table, Connection con) {
        String[] queries = new String[]{UNIQUE_KEY_QUERY, UNIQUE_INDEX_QUERY};
        for (String query : queries) {
            try {
                PreparedStatement stmt = con.prepareStatement(query);
                stmt.setString(1, table[0].toUpperCase());
                stmt.setString(2, table[1].toUpperCase());
                ResultSet result = stmt.executeQuery();
                if (result.next()) {
                    return true;
                }
            } catch (Exception ex) {
                log.error("Can't open the connection", ex);
            }
        }
        return false;
    }

    @Override
    public SQLParser getSQLParser() {
        return new SQLParser(getQuery());
    }

    @Override
    public String getTabLoader(boolean isSpacial) {
        return isSpacial ? "com.obbelio.map.loader.OracleSpatialJDBCTabLoader"
                : "com.obbelio.map.loader.XYJDBCTabLoader";
    }

    @Override
    public String getTableSchema() {
        return getTables().get(0)[0];
    }

    @Override
    public String getTableName() {
        return getTables().get(0)[1];
    }

    @Override
    public List<String> getIdColumns() throws ClassNotFoundException, SQLException {
        Connection connection = getConnection();
        try {
            String[] tableName = getTables().get(0);
            List<String> result = getColumnsByQuery(connection, UNIQUE_KEY_QUERY_2, tableName[0], tableName[1]);
            if (result.isEmpty()) {
                result = getColumnsByQuery(connection, UNIQUE_INDEX_QUERY_2, tableName[0], tableName[1]);
            }
            return result;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Binds schema and table twice to fill the four placeholders of the *_2 queries, and collects
     * the first column in pos order. Returns an empty list when nothing matches.
     */
    private List<String> getColumnsByQuery(Connection connection, String query, String schema, String table) throws SQLException {
        List<String> result = new ArrayList<>();
        PreparedStatement stmt = connection.prepareStatement(query);
        stmt.setString(1, schema);
        stmt.setString(2, table);
        stmt.setString(3, schema);
        stmt.setString(4, table);
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
            result.add(rs.getString(1));
        }
        return result;
    }

    @Override
    public List<String> getTableColumns(String table[], Connection con) {
        try (PreparedStatement stmt = con.prepareStatement("select column_name from all_tab_columns where owner = ? and table_name = ? order by column_id")) {
            stmt.setString(1, table[0].toUpperCase());
            stmt.setString(2, table[1].toUpperCase());
            ResultSet rs = stmt.executeQuery();
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        } catch (Exception ex) {
            log.error("Can't open the connection", ex);
            return null;
        }
    }

    @Override
    public String getDriverName() {
        return "oracle.jdbc.driver.OracleDriver";
    }
}

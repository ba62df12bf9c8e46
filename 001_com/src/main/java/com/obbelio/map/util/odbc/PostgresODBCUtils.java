/*
 * Adapts the shared ODBC utilities to PostgreSQL. The query is parsed with PostgresSQLParser into
 * [database, schema, table] triples, so schema and table sit at indexes 1 and 2.
 * setConnectionStringAndQuery parses the connection string into connectionData, whose DSN and UID
 * entries pick a configured connection name. getConnection then opens JDBC with the driver, url,
 * user and password properties stored under that name. The name lookup reads connectionData, so it
 * needs setConnectionStringAndQuery to have run first.
 */
package com.obbelio.map.util.odbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PostgresODBCUtils extends ODBCUtils {

    private String connectionString;
    /**
     * Returns name and type text of the columns of the relation named by the single parameter,
     * cast to regclass. Only indexes flagged indisprimary match, so only primary-key columns come
     * back.
     */
    public static final String UNIQUE_INDEX_QUERY =
            " SELECT                 pg_attribute.attname,   format_type(pg_attribute.atttypid, pg_attribute.atttypmod) "
            + " FROM pg_index, pg_class, pg_attribute "
            + " WHERE  pg_class.oid = ?::regclass AND "
            + " indrelid = pg_class.oid AND "
            + " pg_attribute.attrelid = pg_class.oid AND "
            + " pg_attribute.attnum = any(pg_index.indkey) AND "
            + " indisprimary "
            + " ORDER BY indisprimary DESC ";
    private static final String SERVER_PREFIX = "SRVR=";
    /**
     * Key/value entries of the current connection string; null until setConnectionStringAndQuery
     * runs.
     */
    private Map<String, String> connectionData;

    public PostgresODBCUtils() throws IOException {
        super();
    }

    @Override
    public boolean isConnectionExists() {
        return connectionName != null;
    }

    @Override
    protected String getConnectionNameFromConnectionString(String connectionString, String userName) {
        String serverName = connectionData.get("DSN");
        if (serverName != null) {
            String simpleConnection = null;
            String compoundConnection = null;
            String compoundName = userName == null ? serverName : serverName + "%" + userName;//'<dsn>%<user>' connections
            String[] cons = utils.getConnectionNames();
            for (String con : cons) {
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
        try (PreparedStatement stmt = con.prepareStatement(
                    "select count(*) from pg_stat_user_tables WHERE schemaname='mapinfo' and relname='mapinfo_mapcatalog'")) {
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
    protected Connection getConnection() throws ClassNotFoundException, SQLException {
        Properties props = utils.getProperties(connectionName);
        Class.forName(props.getProperty("driver"));
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
    }

    @Override
    public void setConnectionStringAndQuery(String connectionString, String query) {
        setQuery(query);
        this.connectionString = connectionString;
        connectionData = parseConnectionString(this.connectionString);
        String userName = connectionData.get("UID");
        connectionName = getConnectionNameFromConnectionString(connectionString, userName);
    }

    @Override
    public boolean isTableInCatalog(String[] table, Connection con) {
        try (PreparedStatement stmt = con.prepareStatement(
                    "select count(*) from mapinfo.mapinfo_mapcatalog where trim(tablename) = ? and trim(ownername) = ?")) {
            stmt.setString(1, table[2]);
            stmt.setString(2, table[1]);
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
    protected boolean isTableExists(String[] table, Connection con) {
        try (PreparedStatement stmt = con.prepareStatement("select count(*) from pg_stat_user_tables WHERE schemaname=? and relname=?")) {
            stmt.setString(1, table[1]);
            stmt.setString(2, table[2]);
            ResultSet result = stmt.executeQuery();
            result.next();
            long count = result.getLong(1);
            return count == 1;
        } catch (Exception ex) {
            log.error("Can't open the connection", ex);
            return false;
        }
    }

    protected void setQuery(String query) {
        this.query = query;
        parser = new PostgresSQLParser(query);
        descriptiveTable = parser.isDescriptiveTable();
        tables = parser.getTables();
    }

    /**
     * Same splitting as the Oracle variant: entries without exactly one '=' are dropped, and a
     * repeated key keeps its last value.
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
        String query = UNIQUE_INDEX_QUERY;
        try (PreparedStatement stmt = con.prepareStatement(query)) {
            String tableName = "\"" + table[1] + "\".\"" + table[2] + "\"";
            stmt.setString(1, tableName);
            ResultSet result = stmt.executeQuery();
            if (result.next()) {
                return true;
            }
        } catch (Exception ex) {
            log.error("Can't open the connection", ex);
        }
        return false;
    }

    @Override
    public SQLParser getSQLParser() {
        return new PostgresSQLParser(getQuery());
    }

    @Override
    public String getTabLoader(boolean isSpacial) {
        return isSpacial ? "com.obbelio.map.loader.PostGISJDBCTabLoader"
                : "com.obbelio.map.loader.XYJDBCTabLoader";
    }

    @Override
    public String getTableSchema() {
        return getTables().get(0)[1];
    }

    @Override
    public String getTableName() {
        return getTables().get(0)[2];
    }

    @Override
    public List<String> getIdColumns() throws ClassNotFoundException, SQLException {
        try (Connection connection = getConnection()) {
            List<String> result = new ArrayList<>();
            PreparedStatement stmt = connection.prepareStatement(UNIQUE_INDEX_QUERY);
            String[] table = getTables().get(0);
            String tableName = "\"" + table[1] + "\".\"" + table[2] + "\"";

            stmt.setString(1, tableName);
            ResultSet rs = stmt.executeQuery();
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
    public List<String> getTableColumns(String table[], Connection con) {
        try {
            PreparedStatement stmt = con.prepareStatement("SELECT column_name FROM information_schema.columns WHERE table_catalog = ? AND table_schema = ? AND table_name = ?");
            stmt.setString(1, table[0] != null ? table[0] : con.getCatalog());
            stmt.setString(2, table[1]);
            stmt.setString(3, table[2]);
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
        return "org.postgresql.Driver";
    }

}

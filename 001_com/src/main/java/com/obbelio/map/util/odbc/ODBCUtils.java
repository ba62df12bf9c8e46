/*
 * Base class for database-specific helpers that validate a database table source and convert it to
 * JDBC table metadata. Subclasses supply parsing of the connection string and query, catalog and
 * unique-key checks, column listing, and the loader and driver names. This class opens connections
 * from the named connection's properties, runs the ordered validation and drives
 * ODBCJDBCConverter. convert calls setConnectionStringAndQuery before building the converter,
 * whose catalog lookup and queries then use this object's connection name and SQLParser.
 */
package com.obbelio.map.util.odbc;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.publisher.client.verify.ODBCTableUtils;
import com.obbelio.map.util.MIConnectionsUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ODBCUtils {
    protected static Log log = LogFactory.getLog(OracleODBCUtils.class);
    protected MIConnectionsUtils utils = MIConnectionsUtils.getMIConnectionsUtils();
    protected String connectionName;
    protected String query;
    protected List<String[]> tables;
    protected boolean descriptiveTable;
    protected SQLParser parser;

    public ODBCUtils() throws IOException { }

    /**
     * Acts only on persistent tables that ODBCTableUtils reports as database tables; other tables
     * are ignored. Any failure is logged without the exception object and swallowed, so callers
     * get no signal.
     */
    public void convert(Table table) {
        ODBCTableUtils tableUtils = new ODBCTableUtils();
        tableUtils.setTable(table);
        if (table instanceof PersistentTable && tableUtils.isDatabaseTable()) {
          try {
            setConnectionStringAndQuery(tableUtils.getConnectionString(), tableUtils.buildConnectionQuery());
            ODBCJDBCConverter converter = new ODBCJDBCConverter((PersistentTable)table, this);
            converter.convert();
          } catch(Exception e) {
            log.error("Can not convert a file.");
          }
        }
      }

      public abstract List<String> getIdColumns() throws ClassNotFoundException, SQLException;

      public String getConnectionName() {
        return connectionName;
      }

      public String getQuery() {
        return query;
      }

      public boolean isConnectionExists() {
        return connectionName != null;
      }

      public abstract String getTableSchema();

      public abstract String getTableName();

      public List<String[]> getTables() {
        return tables;
      }

      protected abstract String getConnectionNameFromConnectionString(String connectionString, String query);

      public abstract boolean isCatalogExists(Connection connection);

      /**
       * Each call loads the driver class named in the connection's properties and opens a new
       * connection with its url, user and password. The caller owns the connection and must close
       * it.
       */
      protected Connection getConnection() throws ClassNotFoundException, SQLException {
        Properties props = utils.getProperties(connectionName);
        Class.forName(props.getProperty("driver"));
        return DriverManager.getConnection(props.getProperty("url"),
            props.getProperty("user"), props.getProperty("password"));
      }

      public abstract void setConnectionStringAndQuery(String connectionString, String query);

      public abstract List<String> getTableColumns(String[] table, Connection connection);

      /**
       * Returns null when the source is usable, otherwise the message key of the first failed
       * check. The checks run in order: connection exists, single table, table exists, catalog
       * exists, table in catalog, unique key. Descriptive tables skip every check.
       */
      public String  validateConnectionStringAndQuery() {
        if (descriptiveTable) {
          return null;
        }
        if (isConnectionExists()){
          Connection con = null;
          try {
            con = getConnection();
            // Reads the parser field. If it is unset, the resulting exception is caught and
            // reported as unknown_error, like any other failure.
            List<String[]> tables = parser.getTables();
            // A query over zero or several tables, or a null table list, returns
            // not_standard_mode.
            if (tables != null && tables.size() == 1) {
                String[] table = tables.get(0);
              if (isTableExists(table, con)) {
                if (isCatalogExists(con)) {
                  if (isTableInCatalog(table, con)) {
                    if (isTableHasUniqueKey(table, con)) {
                      return null;
                    } else {
                      return "verifyOdbc.table_doesnt_have_unique_key";
                    }
                  } else {
                    return "verifyOdbc.table_not_in_catalog";
                  }
                } else {
                  return "verifyOdbc.catalog_doesnt_exist";
                }
              } else {
                return "verifyOdbc.table_doesnt_exist";
              }
            } else {
              return "verifyOdbc.not_standard_mode";
            }
          } catch(Exception ex) {
            log.error("Can't validate the connection name", ex);
            return "verifyOdbc.unknown_error";
          } finally {
            // The connection is closed in finally, and a close failure is only logged, so it never
            // replaces the message key already chosen.
            if (con != null) {
              try {
                con.close();
              } catch (SQLException ex) {
                log.error("Can not close a connection", ex);
              }
            }
          }
        } else {
          return "verifyOdbc.connection_doesnt_exist";
        }
      }

      protected abstract boolean isTableExists(String[] table, Connection connection);

      public abstract boolean isTableInCatalog(String[] table, Connection connection);

      public abstract boolean isTableHasUniqueKey(String[] table, Connection connection);

      public abstract SQLParser getSQLParser();

      public abstract String getTabLoader(boolean isSpatial);

      public abstract String getDriverName();


}

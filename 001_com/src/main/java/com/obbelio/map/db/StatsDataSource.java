package com.obbelio.map.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the container DataSource, looked up once through JNDI, and serves per-database SQL text
 * from resource bundles.
 */
public class StatsDataSource {
  private static Log log = LogFactory.getLog(StatsDataSource.class);

  private static StatsDataSource statsDataSource;
  private static String urlPrefix = null;

  private DataSource dataSource;

  static {
    /* Wrap the JDBC-ODBC and InstantDB drivers, if present, in proxy drivers.
     */
    try {
      // Loading a driver class registers it. The driver found for a placeholder URL is then
      // swapped for a proxy that wraps it. When a driver is absent, the failure is only logged and
      // startup continues.
      Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
      Driver driver = DriverManager.getDriver("jdbc:odbc:x");
      DriverManager.deregisterDriver(driver);
      DriverManager.registerDriver(ProxyDriver.getProxyDriver(driver));
    } catch (Exception e) {
      log.info(e.getMessage());
    }

    try {
      Class.forName("com.lutris.instantdb.jdbc.idbDriver");
      Driver driver = DriverManager.getDriver("jdbc:idb:x");
      DriverManager.deregisterDriver(driver);
      DriverManager.registerDriver(IDBProxyDriver.getProxyDriver(driver));
    } catch (Exception e) {
      log.error(e);
    }

  }

  /**
   * If the JNDI lookup fails, dataSource stays null. The instance is cached anyway, so
   * getDataSource keeps returning null from then on.
   */
  private StatsDataSource() {
    try {
      InitialContext initialContext = new InitialContext();
      dataSource = (DataSource) initialContext.lookup("java:comp/env/jdbc/kms");
    } catch (Exception e) {
      log.error("", e);
    }
  }

  public static DataSource getDataSource() {
    if (statsDataSource == null) {
      statsDataSource = new StatsDataSource();
    }
    return statsDataSource.dataSource;
  }

  public static String getSQLProperty(Object object, String key) {
    return getSQLProperty(object.getClass().getName(), key);
  }

  public static String getSQLProperty(String className, String key) {
    String packageName = null;
    String filename = null;

    if (urlPrefix == null) {
      try {
        Connection connection = StatsDataSource.getDataSource().getConnection();
        String url = connection.getMetaData().getURL();
        connection.close();
        // The prefix is the second colon-separated token of the JDBC URL, for example "jdbc:idb:x"
        // gives "idb". It is cached only once found; after a failure it is retried on the next
        // call.
        StringTokenizer st = new StringTokenizer(url, ":");
        st.nextToken();
        urlPrefix = st.nextToken();
      } catch (Exception e) {
        log.fatal("Unable to determine jdbc url prefix", e);
      }
    }
    // "com.obbelio.map.db.SharedTable" becomes the bundle "com.obbelio.map.db.sqlSharedTable". The URL
    // prefix is used as its locale, so an idb connection reads "sqlSharedTable_idb" before the
    // base bundle.
    packageName = className;
    filename = packageName.substring(packageName.lastIndexOf(".") + 1);
    packageName = packageName.substring(0, packageName.lastIndexOf("."))+".sql";
    packageName += filename;
    ResourceBundle rb = ResourceBundle.getBundle(packageName, new Locale(urlPrefix == null ? "" : urlPrefix));
    rb.getLocale();
    try {
      // A key missing from the bundle gives null rather than an exception.
      return rb.getString(key);
    } catch (Exception ex) {
      return null;
    }
  }

  public static String getUrlPrefix() {
    if (urlPrefix == null) {
      try {
        Connection connection = StatsDataSource.getDataSource().getConnection();
        String url = connection.getMetaData().getURL();
        connection.close();
        StringTokenizer st = new StringTokenizer(url, ":");
        st.nextToken();
        urlPrefix = st.nextToken();
      } catch (Exception e) {
        log.fatal("Unable to determine jdbc url prefix", e);
      }
    }
    return urlPrefix;
  }

  /**
   * Contrary to what the name of the method may suggest, this function does not neccessarily
   * prove that a particular table exists, especially when the table requested contains a substring
   * that exists in another table and this function is checking for that substring this functions
   * return true nevertheless of the fact it could be another table that exists.
   * Use at your own risks.
   */
  public static boolean tableExists(String table) {
    Connection connection = null;
    ResultSet rs = null;
    try {
      connection = StatsDataSource.getDataSource().getConnection();

      rs = connection.getMetaData().getTables(null, null, table + "%", new String[] {"TABLE"});
      return rs.next();
    }
    catch (Exception e) {
      log.error("unable to access DB catalog.");
      return false;
    }
    finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (connection != null) {
          connection.close();
        }

      } catch (Exception e) {
        log.warn("some of DB connection and resultsets are not closed properly.");
      }
    }
  }

}

package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.ODBCTable;
import com.obbelio.map.om.Table;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utilities to provide common processes to different verifiers.
 */
public class ODBCTableUtils {

  private static Log log = LogFactory.getLog(ODBCTableUtils.class);
  private final String ACTION_URL = "validateODBC.do"; //$NON-NLS-1$
  private final String POSTGRES_ACTION_URL = "validatePostgresODBC.do"; //$NON-NLS-1$
  private final String CONNECTION_TYPE = "\\DATALINK\\ToolKit"; //$NON-NLS-1$
  private final String CONNECTION_STRING = "\\DATALINK\\ConnectionString"; //$NON-NLS-1$
  private final String CONNECTION_QUERY = "\\DATALINK\\Query"; //$NON-NLS-1$
  private Table table;

  /**
   * Indicates whether the table is a database table or not
   * 
   * @return <code>true</code> when it's a database table.
   */
  public boolean isDatabaseTable() {
    return isDatabaseTable(table);
  }

  /**
   * Indicates whether the table is a database table or not
   * 
   * @param table the table to verify
   * 
   * @return <code>true</code> when it's a database table.
   */
  public static boolean isDatabaseTable(Table table) {
    if (table != null) {
      return "ODBC".equals(table.getMapInfoTable().getType()) && table instanceof ODBCTable
          && !((ODBCTable)table).isKMSJDBCTable();
    }
    return false;
  }

  /**
   * Indicates whether the table is a database linked table or not
   * 
   * @param table the table to verify
   * 
   * @return <code>true</code> when it's a database linked table.
   */
  public static boolean isLinkedTable(Table table) {
    if (table != null) {
      return "LINKED".equals(table.getMapInfoTable().getType());
    }
    return false;
  }

  public boolean isOracleSpatial() {
    return "ORAINET".equals(table.getMetadata().get(CONNECTION_TYPE));
  }

  public String getConnectionType() {
    return table.getMetadata().get(CONNECTION_TYPE);
  }

  public String verifyConnectionAndQuery(String baseHREF) throws IOException {
    return verifyConnectionAndQuery(baseHREF, ACTION_URL);
  }

  public String verifyPostgresConnectionAndQuery(String baseHREF) throws IOException {
    return verifyConnectionAndQuery(baseHREF, POSTGRES_ACTION_URL);
  }

  /**
   * baseHREF is joined directly to the action name, so it needs its trailing '/'. Unlike
   * requestServerUrl, read errors propagate as IOException.
   */
  public String verifyConnectionAndQuery(String baseHREF, String actionUrl) throws IOException {

    String urlString =
        new StringBuilder(baseHREF).append(actionUrl).append("?connectionString=") //$NON-NLS-1$
            .append(URLEncoder.encode(getConnectionString(), "utf-8")).append("&query=") //$NON-NLS-1$ //$NON-NLS-2$
            .append(URLEncoder.encode(buildConnectionQuery(), "utf-8")).toString(); //$NON-NLS-1$

    log.debug("Sending a request to verify the connection name and query string: " + urlString); //$NON-NLS-1$
    URL url = new URL(urlString);

    URLConnection urlConnection = url.openConnection();
    urlConnection.setDoInput(true);
    urlConnection.setDoOutput(false);
    urlConnection.setUseCaches(false);
    BufferedReader br = null;
    StringBuffer result = new StringBuffer();

    try {
      br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF8")); //$NON-NLS-1$
      String line = null;
      while ((line = br.readLine()) != null) {
        result.append(line);
      }
    } finally {
      if (br != null) {
        br.close();
      }
    }

    return result.toString();
  }

  public String getConnectionString() {
    return table.getMetadata().get(CONNECTION_STRING);
  }

  /**
   * The query may be split across "\DATALINK\Query", then "\DATALINK\Query\+1", "\+2" and so on,
   * appended in order. Query="SELECT * " plus \+1="FROM t" gives "SELECT * FROM t". The first
   * missing number ends the scan, so \+3 is ignored when \+2 is absent.
   */
  public String buildConnectionQuery() {
    List<String> keys = Arrays.asList(table.getMetadata().getKeys());
    StringBuilder result = new StringBuilder(table.getMetadata().get(CONNECTION_QUERY));
    String key = null;
    int i = 0;
    while (keys.contains(key = CONNECTION_QUERY + "\\+" + ++i)) {
      result.append(table.getMetadata().get(key));
    }

    return result.toString();
  }

  public Table getTable() {
    return table;
  }

  public void setTable(Table table) {
    this.table = table;
  }

}

/*
 * Inserts every row of a RecordSet into the "data" table with one parameterized INSERT built from
 * a SQL template, sending rows in JDBC batches of 50. Field names, field classes and the record
 * set are taken together from the DataSource only when neither field array was set beforehand.
 * Values are bound by position, so column i of the record set must line up with field i. The whole
 * load is committed once at the end, or rolled back on any failure. Because JDBC commit and
 * rollback throw in auto-commit mode, the connection must have auto-commit turned off.
 */
package com.obbelio.map.db.imprt;

import com.obbelio.map.db.StatsDataSource;
import com.zalberio.dp.Attribute;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This command fill the table given with the data values. Reads the record set
 * record by record and populate the data base using a prepare Statement
 *
 */

public class FillMIGTableCommand {
  private static Log log = LogFactory.getLog(FillMIGTableCommand.class);
  private DataSource dataSource = null;
  private Connection connection = null;
  private Statement statement = null;
  private ResultSet rs = null;
  private RecordSet recordSet;
  private String[] fieldsName;
  private Class[] fieldsType;

  public FillMIGTableCommand() throws SQLException {
  }

  public void execute() throws Exception {
    if (fieldsName == null && fieldsType == null) {
      setFieldsName(dataSource.getFieldsName());
      setFieldsType(dataSource.getFieldsType());
      // The record set is fetched only in this branch, so a caller that set the field arrays
      // directly must also call setRecordSet before execute.
      setRecordSet(dataSource.getRecordSet());
    }
    fillMIGTable();
  }

  private void fillMIGTable() throws Exception {
    boolean next = true;
    PreparedStatement ps = null;
    Statement st = null;

    try {
      String stringPS = prepareStatement();
      ps = connection.prepareStatement(stringPS);
      int numberBatch = 0;
      while (recordSet.next()) {
        // JDBC parameter indexes start at 1, hence i + 1 for field i.
        for (int i = 0; i < getFieldCount(); i++) {
          Object obj = recordSet.get(i);
          // A null value is bound with setNull, using a SQL type derived from the field's class,
          // because a null carries no type to infer.
          if (obj == null) {
            int sqlType = getSQLType(i);
            ps.setNull(i + 1, sqlType);
          }
          else {
            // Attribute wrappers are replaced by their get() value before binding; other objects
            // are bound as they are.
            if (obj instanceof Attribute)
              ps.setObject(i + 1, ( (Attribute) obj).get());
            else
              ps.setObject(i + 1, obj);
          }
        }
        ps.addBatch();
        numberBatch++;
        // Every 50 rows the batch is sent and cleared, so the batch never holds more than 50 rows.
        // For 120 rows this sends 50, then 50, and the final executeBatch sends the remaining 20.
        if (numberBatch == 50) {
          ps.executeBatch();
          ps.clearBatch();
          numberBatch = 0;
        }
        ps.clearParameters();
      }
      ps.executeBatch();
      connection.commit();
    }
    catch (Exception e) {
      // Rows from batches already sent are still uncommitted at this point, so the rollback undoes
      // them as well before the exception is rethrown.
      connection.rollback();
      throw e;
    }
    finally {
      try {
        // The record set is closed whether or not the load succeeded, and any error from closing
        // it is ignored.
        recordSet.close();
      }
      catch (Exception e) {}
      try {
        if (ps != null)
          ps.close();
        if (st != null)
          st.close();
      }

      catch (Exception ex) {
        // Errors from closing statements are only logged, never rethrown.
        log.error("", ex);
      }
    }
  }

  /**
   * For fields {id, pop}, this builds the field list "id,pop" and the placeholders " ?, ?". The
   * prepareStatement template then receives "data" as {0}, the field list as {1} and the
   * placeholders as {2}.
   */
  private String prepareStatement() throws Exception {
    String sqlQuery;
    String fields = "";
    String values = "";
    int i;

    for (i = 0; i < getFieldCount(); i++) {
      fields += ( (i > 0) ? "," : "") + fieldsName[i];
    }

    for (i = 0; i < getFieldCount(); i++) {
      values += ( (i > 0) ? "," : "") + " ?";
    }
    sqlQuery = (new MessageFormat(StatsDataSource.getSQLProperty(this,
        "prepareStatement"))).format(new Object[] {
        "data", fields, values});
    //for debug
    log.debug("FillMIGTableCommand.prepareStatement.ps=" + sqlQuery);
    return sqlQuery;
  }

  /**
   * get sql type of the column located at index in the column vector
   *
   * @param index column position
   * @throws Exception
   * @return int column type
   */
  private int getSQLType(int index) throws Exception {
    // Any class other than Integer, Double or String falls back to Types.OTHER.
    int sqlType = java.sql.Types.OTHER;

    Class clazz = fieldsType[index];
    if (clazz.equals(Integer.class))
      sqlType = java.sql.Types.INTEGER;
    else if (clazz.equals(Double.class))
      sqlType = java.sql.Types.DOUBLE;
    else if (clazz.equals(String.class))
      sqlType = java.sql.Types.VARCHAR;
    return sqlType;
  }

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  public void setFieldsName(String[] fields) {
    this.fieldsName = fields;
  }

  public void setFieldsType(Class[] types) {
    this.fieldsType = types;
  }

  /**
   * The field count comes from the types array, so the names array must be at least this long.
   */
  int getFieldCount() {
    return fieldsType.length;
  }

  public void setRecordSet(RecordSet recordSet) {
    this.recordSet = recordSet;
  }
}

/*
 * Builds and runs a CREATE statement for the table that holds imported data, with one column per
 * field. The field names and classes come from the DataSource given to setDataSource, unless both
 * arrays were already set through their setters. The JDBC connection must be set through
 * setConnection before execute, since createMIGTable uses it directly. Each column definition and
 * the full statement come from SQL templates looked up through StatsDataSource.getSQLProperty and
 * filled in with MessageFormat. The table name passed to the template is always "data".
 */
package com.obbelio.map.db.imprt;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.servlets.Command;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This command takes from a DataSource object the fields' definition and
 * creates the table in the datasource to hold data elements.
 *
 */

public class CreateMIGTableCommand implements Command {
  private static Log log = LogFactory.getLog(CreateMIGTableCommand.class);
  private DataSource dataSource = null;
  /**
   * execute overwrites this with "data" before the table is created, so this initial value never
   * reaches the SQL.
   */
  private String migTableName = "MIGTable";
  private Connection connection = null;
  private ResultSet rs = null;
  private String sql = null;
  private int metaDataID = -1;
  /**
   * Names and types are parallel arrays: createMIGTable walks the names and reads the type at the
   * same position, so the types array must be at least as long as the names array.
   */
  private String[] fieldsName;
  private Class[] fieldsType;

  public CreateMIGTableCommand() throws SQLException {
  }

  public void execute() throws Exception {
    try {
      // Fields are pulled from the data source only when neither array was set beforehand, so
      // values given through setFieldsName and setFieldsType take precedence.
      if (fieldsName == null && fieldsType == null) {
        setFieldsName(dataSource.getFieldsName());
        setFieldsType(dataSource.getFieldsType());
      }

    	  migTableName="data";
      createMIGTable();
    }
    catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Readiness depends on the data source alone; a connection must still be set before execute.
   */
  public boolean isReadyToCallExecute() {
    if (dataSource != null)
      return true;
    else
      return false;
  }

  public void reset() {
  }

  /**
   * Create the table holding the imported fields
   * @throws Exception
   */
  private void createMIGTable() throws Exception {
    Statement statement = null;
    String sqlColumns = "";
    String sqlCreate = "";
    try {
      statement = connection.createStatement();
      // For names {id, pop} with types {Integer, Double}, the column template receives (id, 2, 0)
      // and then (pop, 1, 0), and a comma goes only between the two definitions.
      for (int i = 0; i < fieldsName.length; i++) {
        if (i > 0)
          sqlColumns += ",";
        sqlColumns += (new MessageFormat(StatsDataSource.getSQLProperty(this,
            "createMIGTable.columnDefinition"))).format(new Object[]{fieldsName[i],
                                                                      new Integer(getFieldTypeAsString(
            fieldsType[i])), new Integer(0)});
      }

      // Argument {0} of the createMIGTable template is the table name and {1} is the joined column
      // list.
      sqlCreate = (new MessageFormat(StatsDataSource.getSQLProperty(this,
          "createMIGTable"))).format(new Object[]{migTableName, sqlColumns});
      statement.execute(sqlCreate);
    }
    catch (SQLException e) {
      // The generated statement is logged with its cause, but the caller receives only the message
      // key invalid.field.name, without the original exception attached.
      log.error("CreateMigTableCommand.createMIGTable.sql=" + sqlCreate , e);
      throw new java.sql.SQLException("invalid.field.name");
    }
    finally {
      // Close failures are ignored so they cannot replace the result or an exception already
      // thrown.
      try {
        if (statement != null)
          statement.close();
      }
      catch (Exception ex) {}
    }
  }

  /**
   * return the type of the field
   * 0 = char / string
   * 1 = real / double
   * 2 = integer
   * @return int
   */
  private int getFieldTypeAsString(Class type) throws ClassNotFoundException {
    // Any class other than Double or Integer, including String, maps to 0.
    if (type.equals(Class.forName("java.lang.Double")))
      return 1;
    else if (type.equals(Class.forName("java.lang.Integer")))
      return 2;
    return 0;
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
}

package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyTime extends AbstractClientVerify {

  private static Log log = LogFactory.getLog(VerifyTime.class);

  public VerifyTime() {
  }
  public String verify() {

    try {
      String tables = "";
      // iterate to all tables
      for (Table table : workspace.getTables()) {

        try {
          ColumnDefinition[] cds = table.getMapInfoTable().getColumnsDefinition();

          // iterate all column definitions for the current table
          for (ColumnDefinition cd : cds) {
            // if column is a time column, append the table to the time table list
            if (cd.getType().equalsIgnoreCase("time")) {
              if (tables.length() > 0) {
                tables += ", ";
              }
              tables += ( (PersistentTable) table).getFile().getName();
              break;
            }
          }
        }
        catch (Exception e) {
          // log and go on with the next table
          log.error("Unable to retrieve column definition for a table", e);
        }
      }

      // if time tables, return the appropriate verify message
      if (tables.length() > 0) {
        ResourceBundle verifyConfig = ResourceBundle.getBundle(
            "com.obbelio.map.publisher.client.verify.verify", locale);
        String message = verifyConfig.getString("verifyTime.message");
        message = message.replace("{0}", tables);
        return message;
      }

      return null;
    }
    catch (Exception e) {
      log.error("Unable to verify", e);
      return null;
    }
  }
}

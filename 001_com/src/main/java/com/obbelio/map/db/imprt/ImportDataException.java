/*
 * Checked exception for import failures, with an optional message.
 */
package com.obbelio.map.db.imprt;

public class ImportDataException extends Exception {

  public ImportDataException() {
  }

  public ImportDataException(String message) {
    super(message);
  }

}

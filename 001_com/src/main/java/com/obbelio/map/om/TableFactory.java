/*
 * Declares one factory method that builds a Table from a file.
 */
package com.obbelio.map.om;

import java.io.File;

public interface TableFactory {

  public Table createTable(File tab) throws Exception;
  
}

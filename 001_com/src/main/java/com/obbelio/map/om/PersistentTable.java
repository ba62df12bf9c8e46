package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;

/**
 * A persistent table data structure.
 */
public interface PersistentTable extends Table

{
  /**
   * Gets the file used to later restore this table.
   * @return the file used to restore this table.
   */
  public File getFile();
  /**
   * Sets the file used to later restore this table.
   * @param file the file used to restore this table.
   */
  public void setFile(File file);
  /**
   * Returns all file that should be kept for this table.
   * @return an array of existing file names.
   * @exception IOException if the files are not found.
   */
  public File[] getAllFileDependencies() throws IOException;
  /**
   * Writes the table back to the file specified by the setter. If the file
   * doesnt exist it will be created.
   * @exception IOException if the file cannot be written.
   */
  public void write() throws IOException;
  /**
   * Returns the currentness of the file.
   * @return a timestamp value
   */
  public long getCurrentness();
}

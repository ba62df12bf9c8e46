/*
 * A Table kept in a file. It records the file's last-modified time at setFile and after each
 * write, and reports that time as its currentness.
 */
package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;

public abstract class AbstractPersistentTable extends AbstractTable
                                             implements PersistentTable {
  private File file;
  protected long timestamp; // last persistence time

  public File[] getAllFileDependencies() throws IOException {
    return new File[] {getFile()};
  }

  public void write() throws IOException {
    getMapInfoTable().writeTo(file);
    // The timestamp is refreshed after writing, so getCurrentness matches the file just written.
    timestamp = file.lastModified();
  }

  public File getFile() {
    return file;
  }

  public void setFile(File f) {
    file = f;
    // setFile needs a non-null file; a file that does not exist yet has a lastModified of 0.
    timestamp = file.lastModified();
  }

  public long getCurrentness() {
    return timestamp;
  }

  /**
   * Two persistent tables are equal when their files are equal; other objects fall back to the
   * inherited equality.
   */
  public boolean equals(Object o) {
    if(o instanceof PersistentTable) {
      return file.equals(((PersistentTable) o).getFile());
    }
    
    return super.equals(o);
  }
  
	public String toString() {
		if(file != null) {
			return file.toString();
		} else {
			return super.toString();
		}
	}
}

package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;

public class AnnotationPersistentTable extends AnnotationTable
  implements PersistentTable {
  private File file;
  protected long timestamp; // last persistence time

  public File[] getAllFileDependencies() throws IOException {
    // The data file comes from the table metadata; a relative path is resolved against the
    // directory of getFile().
    File file = new File(getMetadata().get("\\KOREM\\JDBC\\Table"));
    if(!file.isAbsolute()) {
      file = new File(getFile().getParentFile(),file.toString());
    }

    return new File[] {getFile(), file};
  }

  public File getFile() {
    return file;
  }

  public void setFile(File f) {
    file = f;
    timestamp = file.lastModified();
  }

  public void write() throws IOException {
    getMapInfoTable().writeTo(file);
    timestamp = file.lastModified();
  }

  public long getCurrentness() {
    return timestamp;
  }

  /**
   * Same file-based equality as the other persistent tables; the file must be set.
   */
  public boolean equals(Object o) {
    if(o instanceof PersistentTable) {
      return file.equals(((PersistentTable) o).getFile());
    }
    
    return super.equals(o);
  }

}

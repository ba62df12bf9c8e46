/*
 * A persistent WMS table whose file dependencies are its own file plus a file of the same base
 * name with an .xml extension.
 */
package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;

public class AbstractWMSTable extends AbstractPersistentTable 
                          implements WMSTable {

  public File[] getAllFileDependencies() throws IOException {
    String type = "xml";
    // The last four characters are dropped, so "maps/a.tab" becomes "maps/a", which gives
    // "maps/a.xml".
    String filename = getFile().getPath().substring(0,getFile().getPath().length()-4); 
    return new File[] {getFile(), new File(filename+"."+type)};
  }
}

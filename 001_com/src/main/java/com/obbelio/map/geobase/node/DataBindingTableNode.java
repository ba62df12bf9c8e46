/*
 * Table node whose deletion removes only its own file.
 */
package com.obbelio.map.geobase.node;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataBindingTableNode extends TableNode
{
  private static Log log = LogFactory.getLog( DataBindingTableNode.class );

  public DataBindingTableNode(File file)
  {
    super(file);
  }


  /**
   * Unlike TableNode.delete, this never calls getAllFiles, so the table is not parsed. A missing
   * file counts as deleted and true is returned.
   */
  public boolean delete()
    throws java.io.IOException
  {
    // only the node's own file is deleted, not its dependent files
    log.debug("About to delete file: " + file.getAbsolutePath());
    if (file.exists())
    {
      if (!file.delete()) {
      log.debug("Unable to delete file: " + file.getAbsolutePath());
      return false;
      }
    }

    return true;
  }
}

/*
 * Supplies the default behaviour for nodes backed by a single file: the absolute file path, no
 * dependent files, not readable, mappable, expandable or sharable, and owner, use and download
 * permissions. Subclasses override these per file kind.
 */
package com.obbelio.map.geobase.node;

import java.io.File;

public abstract class AbstractNode
  implements Node
{
  /**
   * Type codes returned by getType; undefined nodes use -1.
   */
  public static int TYPE_FOLDER_NODE = 0;
  public static int TYPE_TABLE_NODE = 1;
  public static int TYPE_PROPERTIES_NODE = 2;
  public static int TYPE_WORKSPACE_NODE = 3;
  public static int TYPE_RESEARCH_SET_NODE = 4;
  public static int TYPE_UNDEFINED_NODE = -1;

  protected File file = null;

  public AbstractNode(File file)
  {
    this.file = file;
  }

  public boolean delete()
    throws java.io.IOException
  {
    // Starting at true makes deleting a file that does not exist report success.
    boolean isDeleted = true;
    if (file.exists())
    {
      isDeleted = file.delete();
    }
    return isDeleted;
  }

  public File[] getAllFiles()
    throws java.io.IOException
  {
    // Goes through getPath, so a subclass override of it decides the returned path.
    return new File[]{new File(getPath())};
  }

  public String getName()
  {
    return file.getName();
  }

  public boolean isHumanReadable()
  {
    return false;
  }

  public boolean isMappable()
  {
    return false;
  }

  public boolean isExpendable()
  {
    return false;
  }

  public String getPath()
  {
    return file.getAbsolutePath();
  }

  public File[] getDependentFiles()
    throws java.io.IOException
  {
    //this mean: no dependent files
    return null;
  }

  public boolean isSharable()
  {
    return false;
  }

  public String[] getPermission()
  {
    return new String[]{"owner", "use", "download"};
  }
}

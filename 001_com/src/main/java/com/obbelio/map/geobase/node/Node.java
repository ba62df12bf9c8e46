/*
 * Contract for entries of the file tree: naming, type code, capability flags, path, deletion, the
 * files a node spans, and its permission names.
 */
package com.obbelio.map.geobase.node;

import java.io.File;

public interface Node
{
  public String getName();

  public int getType();

  public boolean isHumanReadable();

  public boolean isMappable();

  public boolean isExpendable();

  public String getPath();

  public boolean delete()
    throws java.io.IOException;

  public File[] getAllFiles()
    throws java.io.IOException;

  public File[] getDependentFiles()
    throws java.io.IOException;

  public boolean isSharable();

  public String[] getPermission();
}

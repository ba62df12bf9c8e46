/*
 * Represents a .wor workspace file as a human-readable node that keeps the base class's unsharable
 * default and its owner, use and download permissions.
 */
package com.obbelio.map.geobase.node;

import java.io.File;

public class WorkspaceNode extends AbstractNode
{
  public WorkspaceNode(File file)
  {
    super(file);
  }

  public String getPath()
  {
    return file.getPath();
  }

  public int getType()
  {
    return TYPE_WORKSPACE_NODE;
  }

  public String getName()
  {
    String name = file.getName();
    // Drops the extension case-insensitively, e.g. City.WOR gives City.
    return name.substring(0, name.toLowerCase().indexOf(".wor"));
  }

  public boolean isHumanReadable()
  {
    return true;
  }

  public boolean isMappable()
  {
    return false;
  }

  public boolean isExpendable()
  {
    return false;
  }
}

/*
 * Represents an .ssd research-set file as a sharable node that grants only owner and use
 * permissions, without download.
 */
package com.obbelio.map.geobase.node;

import java.io.File;

public class ResearchSetNode extends AbstractNode
{
  public ResearchSetNode(File file)
  {
    super(file);
  }

  public String getPath()
  {
    return file.getPath();
  }

  public int getType()
  {
    return TYPE_RESEARCH_SET_NODE;
  }

  public String getName()
  {
    String name = file.getName();
    // Drops the extension case-insensitively, e.g. Survey.SSD gives Survey.
    return name.substring(0, name.toLowerCase().indexOf(".ssd"));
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

  public boolean isSharable()
  {
    return true;
  }

  public String[] getPermission()
  {
    return new String[]{"owner", "use"};
  }
}

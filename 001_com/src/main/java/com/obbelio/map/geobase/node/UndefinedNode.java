/*
 * Node for unrecognised files, keeping all AbstractNode defaults with type -1.
 */
package com.obbelio.map.geobase.node;

import java.io.File;

public class UndefinedNode
   extends AbstractNode
{
  public UndefinedNode(File file)
  {
    super(file);
  }

  public int getType()
  {
     return TYPE_UNDEFINED_NODE;
  }
}

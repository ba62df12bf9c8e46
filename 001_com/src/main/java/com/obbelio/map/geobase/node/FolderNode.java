package com.obbelio.map.geobase.node;

import java.io.File;

public class FolderNode extends AbstractNode
{
  public FolderNode(File file)
  {
    super(file);
  }

  public String getPath()
  {
    return file.getPath();
  }

  public int getType()
  {
    return TYPE_FOLDER_NODE;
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
    return true;
  }

  public boolean delete()
    throws java.io.IOException
  {
    // the File.delete returns true if it suceeded, but only if the dir is empty
    // otherwise if returns false
    return file.delete();
  }

  public boolean isSharable()
  {
    String str = "httpSessionData";
    // session data folders are not sharable
    if( file.getPath().indexOf( File.separator + str )  != - 1 )
    {
      return false;
    }
    else
    {
      return true;
    }
  }
}

/*
 * Represents a .tab table as a readable, mappable, sharable node whose file set comes from the
 * PersistentTable that ServerTableFactory builds for the file's folder. getAllFiles lists every
 * file of the table, delete removes them one by one, and getDependentFiles returns all of them
 * except the .tab file itself.
 */
package com.obbelio.map.geobase.node;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerTableFactory;

import java.io.File;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableNode
  extends AbstractNode
{
  private static Log log = LogFactory.getLog( TableNode.class );

  public TableNode( File file )
  {
    super(file);
  }

  public String getPath()
  {
    return file.getPath();
  }

  public int getType()
  {
    return TYPE_TABLE_NODE;
  }

  public String getName()
  {
    String name = file.getName();
    return name.substring( 0, name.toLowerCase().indexOf( ".tab" ));
  }

  public boolean isHumanReadable()
  {
    return true; // The file is a tab one...
  }

  public boolean isExpendable()
  {
    return false; //the tab file does not contains multiple table inside
  }

  public boolean isMappable()
  {
    return true;
  }

  public boolean delete()
    throws java.io.IOException
  {
        // Files already missing are skipped. The loop stops at the first failed delete and returns
        // false, leaving later files in place while earlier ones are already gone.
        File[] files = getAllFiles();
        for (int i = 0; i < files.length; i++) {
            log.debug("file[" + i + "]=" + files[i].getName());
            if (!files[i].exists()) continue;

            if (!files[i].delete()) {
                //we must know which file cant be deleted
                log.debug(files[i].getName() + " existe=" + files[i].exists());
                return false;
            }
        }
        return true;
  }

  public File[] getAllFiles()
    throws java.io.IOException
  {
    try
    {
      PersistentTable po = (PersistentTable)new ServerTableFactory( file.getParentFile() ). createTable( file );
      File fx[] = po.getAllFileDependencies();
      return fx;
    }
    catch( Exception e )
    {
      // Any failure is logged and turned into an IOException, which delete and getDependentFiles
      // pass on to their callers.
      log.error( "", e );
      throw new java.io.IOException();
    }
  }

  public File[] getDependentFiles()
    throws java.io.IOException
  {
    Vector vector = new Vector();
    File[] files = getAllFiles();
    for (int i=0; i<files.length; i++)
    {
      // File.equals compares pathnames, so for a .tab with two other table files the result holds
      // just those two.
      if (!files[i].equals(file))
      {
        vector.addElement(files[i]);
      }
    }
    File[] bob = new File[vector.size()];
    vector.copyInto(bob);
    return bob;
  }

  public boolean isSharable()
  {
    return true;
  }
}

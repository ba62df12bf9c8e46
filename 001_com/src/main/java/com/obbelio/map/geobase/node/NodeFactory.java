package com.obbelio.map.geobase.node;

import com.obbelio.map.om.DataBindingPersistentTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerTableFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//this one has the task to parse the file structure
//to produce a collection of Node

public class NodeFactory
{
  private static Log log = LogFactory.getLog( NodeFactory.class );

  //available nodes
  private static final
  String[] ext = new String[]{".wor", ".properties", ".tab"};

  public Node getNode(String path)
    throws Exception
  {
    File file = new File(path).getCanonicalFile();
    log.debug("File: " + file);
    return process(file);
  }

  /*
   * this one returns ALL children,
   * handled ones and those who are not.
   */
  public Node[] getChildNodes(String path)
    throws Exception
  {
    File file = new File(path).getCanonicalFile();
    File[] files = file.listFiles();
    if (files == null)
    {
      //file is not a directory or could not be read
      return null;
    }
    List list = new ArrayList( files.length );
    for (int i=0; i<files.length; i++)
    {
      File f = files[i].getCanonicalFile();
      Node node = process( f );
      list.add( node );
    }

    return (Node[])list.toArray( new Node[list.size()] );
  }

  private Node process( File file )
    throws Exception
  {
    //priority order: folder / properties / workspace / research set / table / undefined

    Node node = null;
    if( file.isDirectory() )
    {
      node = new FolderNode( file );
      return ( node );
    }

    if ( file.getName().toLowerCase().endsWith( ".properties" )  )
    {
      node = new PropertiesNode( file );
    }
    else if( file.getName().toLowerCase().endsWith( ".wor" ) )
    {
      node = new WorkspaceNode( file );
    }
    else if( file.getName().toLowerCase().endsWith( ".ssd" ) )
    {
      node = new ResearchSetNode( file );
    }
    else  if ( file.getName().toLowerCase().endsWith( ".tab" ) )
    {
      try
      {
        PersistentTable po = (PersistentTable)new ServerTableFactory( file.getParentFile() ). createTable( file );
        //DataBinding table NODE
        if( po instanceof DataBindingPersistentTable )
        {
          node = new DataBindingTableNode( file );
        }
        //a standard TAB node
        else
        {
          node = new TableNode( file );
        }
      }
      catch( Exception e )
      {
        log.error( "Unable to parse TAB file : " + file.getCanonicalPath() + " assuming its a normal one...", e );
        //return something, we're here because we dont know how to parse this table
        node = new TableNode( file );
      }
    }
    else
    {
      node = new UndefinedNode( file );
    }

    return( node );
  }
}

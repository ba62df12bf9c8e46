package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;

public class ODBCTable extends JDBCTable
{
  /**
   * Returns all file that should be kept for this table.
   * @return an array of existing file names.
   * @exception IOException if the files are not found.
   */
  public File[] getAllFileDependencies() throws IOException
  {
    if(isKMSJDBCTable())
      return super.getAllFileDependencies();
    return new File[] {getFile()};
  }
	
  /**
    * Returns the name of the default tab loader (normally the loader that has been used
    * to load this table).
    * @return the name of the corresponding loader.
    */
	public String getDefaultTabLoaderName()
	{
		String loaderClassName=null;
		if(isKMSJDBCTable())
			loaderClassName= super.getDefaultTabLoaderName();
  	else
  		loaderClassName= "com.obbelio.map.loader.ODBCTabLoader";
  	return loaderClassName;
	}
	
  public boolean isKMSJDBCTable()
  {
  	String keys[]=getMetadata().getKeys();
  	for(int i=0;i<keys.length;i++)
  	{
  		if(keys[i].startsWith("\\KOREM\\JDBC"))
  			return true;
  	}
  	return false;
  }
}

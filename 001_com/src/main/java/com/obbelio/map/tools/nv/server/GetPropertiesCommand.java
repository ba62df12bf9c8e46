/*
 * Copies a workspace's named-view entries into a new Properties object, which the caller reads
 * with getProperties after execute. The workspace must be set first. Execute reloads the stored
 * properties, copies the three table keys when a table name exists, then copies views numbered 1,
 * 2, 3 and onward.
 */
package com.obbelio.map.tools.nv.server;

import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;

import java.util.Properties;

public class GetPropertiesCommand implements
Command {

   //
   // Member variables.
   //

   Workspace workspace = null;
   /**
    * Result of the last execute; null before the first execute and after reset.
    */
   Properties newProperties = null;


   public Properties getProperties() {
      return newProperties;
   }

   //
   // Public methods.
   //

   public void execute()
   throws Exception {
      newProperties = new Properties();
      // Reloading first makes the copy reflect the stored values.
      workspace.getProperties().loadProperties();
      int c=1 ;
   if(workspace.getProperty("named_view.tablename")!=null){
      newProperties.put("named_view.tablename",workspace.getProperty("named_view.tablename"));
      newProperties.put("named_view.fieldname",workspace.getProperty("named_view.fieldname"));
      newProperties.put("named_view.mode",workspace.getProperty("named_view.mode"));
   }


      // Copying stops at the first index without a description: with descriptions at 1, 2 and 4,
      // only views 1 and 2 are copied.
      while(workspace.getProperty("named_view."+c+".description")!=null){

      newProperties.put("named_view."+c+".description",workspace.getProperty("named_view."+c+".description"));
      newProperties.put("named_view."+c+".latitude",workspace.getProperty("named_view."+c+".latitude"));
      newProperties.put("named_view."+c+".zoom",workspace.getProperty("named_view."+c+".zoom"));
      newProperties.put("named_view."+c+".longitude",workspace.getProperty("named_view."+c+".longitude"));

      c++;
  }


   }

   public void reset() {
      workspace = null;
  	  newProperties = null;
   }


   public boolean isReadyToCallExecute() {
      if (workspace != null) {
         return true;
      }
      else {
         return false;
      }
   }

   public void setWorkspace(Workspace workspace){
      this.workspace = workspace;
   }

}

package com.obbelio.map.tools.nv;

import com.obbelio.map.db.Project;
import com.obbelio.map.db.imprt.DataSource;
import com.obbelio.map.db.imprt.DataSourceBuilder;
import com.obbelio.map.db.imprt.FactoryDataSourceBuilder;
import com.obbelio.map.db.imprt.RecordSet;
import com.obbelio.map.db.imprt.UploadDataFileCommand;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.tools.nv.server.GetPropertiesCommand;
import com.obbelio.map.tools.nv.server.SaveImportNamedViewsCommand;
import com.obbelio.net.MultipartRequest;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.text.NumberFormat;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/***************************************************************************************************
 * The name views importer will :
 *		- if the source is an existing project, use the command 
 *		to get its named view properties and save them in the current workspace
 *		- if it's a semicolon separated textfile ( named views as rows : name ; longitude ; latitude ; zoom )
 *		the rows are saved in the same properties format */

    public class ImportNamedViewsAction extends Action {
	
	private static Log log = LogFactory.getLog(ImportNamedViewsAction.class);
	
/***************************************************************************************************
 * The action called when the user wants to upload a file.
 */
  public ActionForward execute( ActionMapping mapping, ActionForm form,
                                HttpServletRequest request, HttpServletResponse response) throws Exception {
	  
    String error="ok"; 
	MultipartRequest mRequest=new MultipartRequest(request);
	String workspaceKey=mRequest.getParameter("workspaceKey");
	Principal caller=(Principal)request.getSession().getAttribute("user.principal");
	if( "project".equals(mRequest.getParameter("importType"))){
	//**************************************************************************************************
	// ACTION FROM PROJECT
	      try{
	    	  String selectedWorkspaceKey=mRequest.getParameter("selectedProject");
	    	  // only a project the caller owns, as ImportSetup lists them
	    	  if(!Project.checkPermission(caller, Permissions.OWNER, StringUtil.decode(selectedWorkspaceKey))) throw new IllegalAccessException();
	    	  Workspace currentWorkspace=ServerWorkspaceFactory.get(workspaceKey);
	    	  Workspace selectedWorkspace=ServerWorkspaceFactory.get(selectedWorkspaceKey);
	    	  GetPropertiesCommand nvCmd= new GetPropertiesCommand();
			  nvCmd.reset();
			  nvCmd.setWorkspace(selectedWorkspace);
			  nvCmd.execute();
			  Properties nvToImport=nvCmd.getProperties();
			  // check if some properties exist
			  if(nvToImport.isEmpty())  throw new Exception("Save Import Named View : No properties to this projects");
			  SaveImportNamedViewsCommand saveCmd=new SaveImportNamedViewsCommand();
			  saveCmd.reset();
			  saveCmd.setWorkspace(currentWorkspace);
			  saveCmd.setProperties(nvToImport);
			  saveCmd.execute();
			  log.info("Import NamedViews from project "+selectedWorkspace.getTitle()+ "("+selectedWorkspace.getKey()+")" +" to project "+currentWorkspace.getTitle()+ "("+currentWorkspace.getKey()+")"+" by "+caller.getName());
	      }
	      catch (Exception ex){
	    	  error="fail";
	      	  log.error("",ex);
	      }
	}else{
	//**************************************************************************************************
	// ACTION FROM FILE
	      try{
	    	 Workspace currentWorkspace=ServerWorkspaceFactory.get(workspaceKey);
	    	 // Upload the file. MRequest is given to the Command
             UploadDataFileCommand cmd = new UploadDataFileCommand();
             cmd.setMRequest(mRequest);
             cmd.execute();
             
             //set dataSource creation properties
             DataSource dataSource=null;
             Properties prop = new Properties();
             prop.setProperty("fileName",cmd.getFileName());
             prop.setProperty("filePath",cmd.getUFile().getAbsolutePath());
             prop.setProperty("stringDelimiter","\""); 
             prop.setProperty("fieldDelimiter",";");
             prop.setProperty("decimalDelimiter",".");
             prop.setProperty("significantName",cmd.getFileName());
             prop.setProperty("fileEncoding",cmd.getFileEncoding());
             
             // create the correct DataSource
             DataSourceBuilder dsBuilder = FactoryDataSourceBuilder.create(prop); // return the correct Builder depending on the DataSource type
             dataSource=dsBuilder.create();
             dataSource.initializeFieldName(); //  TAKE CARE TO COHERENCE OF PROPERTIES FILE  
             
             // first line of file contain name or a number, need re init the fieldName ...
             dataSource.setContainHeader(dataSource.firstLineContainNoNumber());
             dataSource.initializeFieldType();
             Properties newProperties= new Properties();
             RecordSet set = dataSource.getRecordSet();
             NumberFormat.getInstance();
             int c = 1;
             while (set.next()) {
		       // take care, the database could change this condition if the project have many attributes
		        for(int i=0;i<dataSource.getFieldsType().length;i++){
		       // control the existence of a double;
		       Double.parseDouble(set.get(1).toString().replaceAll(",","."));
		       Double.parseDouble(set.get(2).toString().replaceAll(",","."));
		       Double.parseDouble(set.get(3).toString().replaceAll(",","."));
		       // in property file must have some keys, we default think that the named view rows follow this scheme
		       // named_view.1.description=\u5BB9\u96CB\u5473\u9053
		       // named_view.1.longitude=121.294
		       // named_view.1.latitude=25.2551
		       // named_view.1.zoom=6
	              newProperties.put("named_view."+c+".description", set.get(0).toString());
	              newProperties.put("named_view."+c+".longitude", set.get(1).toString());
	              newProperties.put("named_view."+c+".latitude", set.get(2).toString());
	              newProperties.put("named_view."+c+".zoom", set.get(3).toString());
		       }
		       c++;   
           } 
            
             // DOES THE COMMAND
	          SaveImportNamedViewsCommand saveCmd= new SaveImportNamedViewsCommand();
			  saveCmd.reset();
	    	  saveCmd.setWorkspace(currentWorkspace);
			  saveCmd.setProperties(newProperties);
			  saveCmd.execute();
	    }
        catch (Exception ex){
        	  error="fail";
	          log.error("",ex);
        }
	}

      // write the javascript to report the status to the opener and close the popup window
      response.getWriter().println("<script>"+
					 "window.opener.hack(\""+error+"\");"+
					 "window.close();"+
					 "</script>");
      return null;
  }

}

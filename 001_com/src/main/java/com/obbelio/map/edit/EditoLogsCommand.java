/*
 * Loads the text of a workspace's workspace.log so a page can show it. execute resolves the
 * workspace directory under the configured workspacesHome and refuses one that lies outside that
 * home. It then reads the log into stringLogs, which getLogs returns; a missing log yields a fixed
 * HTML message instead.
 */
package com.obbelio.map.edit;

import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.rmi.RemoteException;

public class EditoLogsCommand extends AbstractWorkspaceEditorCommand {
    private String propertyName; 
    private String value;
    private String         handler;

    
    private String  stringLogs ="";
    
    public void execute() throws Exception {
        if (!isReadyToCallExecute()) {
            throw new RuntimeException("command.not.ready");
        }
        
    	try{
        	
        	File file ;        	
        	LineNumberReader reader = null;

        	String worHome=Tools.getString("workspacesHome")+File.separatorChar;
        	String worDir=worHome+StringUtil.decode(workspaceKey);
        	// Both paths are made canonical before the prefix test, so a decoded key containing ..
        	// or passing through a symbolic link is judged by where it really points.
        	File baseDir=new File(worHome).getCanonicalFile();
        	File worDirFile=new File(worDir).getCanonicalFile();
        	if(!worDirFile.toPath().startsWith(baseDir.toPath())){
        		throw new IOException("workspace.not.found");
        	}
    		file = new File(worDir,"workspace.log");
    		
    		if( file.exists()){
    			// The file is read as UTF-8 line by line; every line, the last one included, gets
    			// a '\n', so CRLF endings come out as LF.
    			reader = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
    			try{
    		
    			// file.length() is a byte count, used here only as the starting capacity.
    			StringBuffer sb = new StringBuffer(   (int) file.length() );
    			
                String s = null;                

                while ((s = reader.readLine() ) != null) {                                 
                    sb.append(s);        
                    sb.append('\n');                
                }
                stringLogs=sb.toString();
    			}finally{
                reader.close();
    			}
    		}else{
    			stringLogs="<br>Logs are not Available <br> ---";                		
    		}   			
            
    	}catch(Exception e){
    		// Every failure, the workspace.not.found check included, reaches the caller as a
    		// RemoteException with an empty message and the cause attached.
    		throw new RemoteException("",e);
    	}
    }
    
    public boolean isReadyToCallExecute() {
        return true;
    }  
    
    public String getLogs() throws IOException{
    	return stringLogs;
    }
    
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }
    
    public void setValue(String value) {
        this.value = value;        
    }
    public void setHandler(String handler){
       this.handler = handler;
    }
    
    public String getLabel(){
        return propertyName;            
    }
    public String getHandler(){
        return handler; 
    }
    
    public void reset(){
    }

}

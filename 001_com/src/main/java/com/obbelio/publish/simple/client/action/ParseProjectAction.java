/*
 * Parses a workspace file into a Workspace and fills a ProjectInfo with the project name,
 * verification errors and warnings, file and table counts, total byte weight and the geoset
 * coordinate system. Call execute() first; until then both getters return null. If the first parse
 * throws UnsupportedEncodingException, the file is converted to Unicode using the charset the
 * first parser reported, and then parsed again as UTF8. A failure is rethrown only when
 * verification has recorded no errors.
 */
package com.obbelio.publish.simple.client.action;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.parser.wor.WORParser;
import com.obbelio.publish.simple.client.AbstractAction;
import com.obbelio.publish.simple.client.ClientContext;
import com.obbelio.publish.simple.client.ProjectInfo;
import com.obbelio.publish.simple.client.PublishUtils;
import com.obbelio.publish.simple.client.verify.VerifyUtils;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParseProjectAction extends AbstractAction {
    private static Log log=LogFactory.getLog(ParseProjectAction.class);
    private Workspace workspace;
    private File workspaceFile;
    private Applet applet=null;
    private ProjectInfo projectInfo;
    private Locale locale=null;
    
    public ParseProjectAction(File workspaceFile,Applet applet,Locale locale) {
        this.workspaceFile=workspaceFile;
        this.applet=applet;
        this.locale=locale;
    }

    public void execute() throws Exception {
        projectInfo=new ProjectInfo();
        // The case-insensitive regex strips every ".wor" occurrence, so "City.WOR" gives "City"
        // and "a.wor.wor" gives "a".
        projectInfo.setProjectName(workspaceFile.getName().replaceAll("[.][Ww][Oo][Rr]", ""));
        
        // File-level errors are recorded before parsing so that, if parsing fails, the catch block
        // can tell whether the failure was already reported.
        projectInfo.setErrors(VerifyUtils.verifyWorErrors(applet,workspaceFile, locale));
        try {
        	 log.info("about to parse");
        	 WORParser parser=new WORParser(new ClientContext(applet,workspaceFile.getParentFile()));
        	 try {
        	     parser.parse(workspaceFile);
        	 } catch(UnsupportedEncodingException e) {
        	     log.error(e);
        	     // This stream is closed in the finally block whether or not the reparse succeeds.
        	     FileInputStream fis=new FileInputStream(workspaceFile);
        	     try {
	        	     WORParser unicodeParser=new WORParser(new ClientContext(applet,workspaceFile.getParentFile()));
	        	     unicodeParser.parse(PublishUtils.convertFileToUnicode(applet,fis,parser.getCharset()),"UTF8");
	        	     // The successful parser is swapped in so that the workspace read below comes
	        	     // from the Unicode parse.
	        	     parser=unicodeParser;
        	     } finally {
        	         fis.close();
        	     }
        	     
        	 }
        	 workspace=parser.getWorkspace();
        	 workspace.setPath(workspaceFile.getParent());
        	 projectInfo.setErrors(VerifyUtils.verifyWorkspaceErrors(applet,workspace,locale));
        	 projectInfo.setWarnings(VerifyUtils.verifyWorkspaceWarnings(applet,workspace,locale));
        	 
        	 // The counts start with the workspace file itself. For example, a 100-byte workspace
        	 // with one persistent table of three 10-byte files gives 4 files and a weight of 130.
        	 // Tables that are not persistent add no files.
        	 int nFiles=1;
        	 long weight=workspaceFile.length();
        	 for(Table table:workspace.getTables()) {
        	 	if(table instanceof PersistentTable) {
        	 	    PersistentTable ptable=(PersistentTable)table;
        		    File[] files=ptable.getAllFileDependencies();
                    for(File file:files) {
                        weight+=file.length();
                    }
                    nFiles+=files.length;
        	 	} 
        	 }
        	 projectInfo.setFilesCount(nFiles);
        	 projectInfo.setTablesCount(workspace.getTables().length);
        	 projectInfo.setWeight(weight);
        	 projectInfo.setMapBasicCoordSys(workspace.getGeoset().getCoordSys());
        	 
        } catch(Exception e) {
            // When errors are already recorded, the exception is only logged, so workspace and the
            // counts may stay unset.
            if(projectInfo.getErrors().size()==0) {
                throw e;
            } else {
                log.error("parse error but error occured",e);
            }
        }
        
        
        
    }

    public Workspace getWorkspace() {
        return workspace;
    }
    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

}

/*
 * Asks the publishing server, with one HTTP request keyed on the workspace file name, which remote
 * directory will receive the upload, and keeps the answer for reading after execute.
 */
package com.obbelio.publish.simple.client.action;

import com.obbelio.publish.simple.client.AbstractAction;
import com.obbelio.publish.simple.client.CommunicationUtils;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateRemoteDirAction extends AbstractAction {
    private static Log log=LogFactory.getLog(CreateRemoteDirAction.class);
    private String worFileName;
    private String baseHREF;
    private String remoteDir;
    
    public CreateRemoteDirAction(String baseHREF,String worFileName) {
        this.worFileName=worFileName;
        this.baseHREF=baseHREF;
    }

    public void execute() throws Exception {
        log.info("creating remote dir for "+worFileName+" with baseHREF "+baseHREF);
        // baseHREF is appended to directly, so it must end with a slash.
        URL toURL=new URL(baseHREF+"app/publisher.server./RetrieveFilesTransferParameters?fileName="+URLEncoder.encode(worFileName,"utf-8"));
        Properties properties=CommunicationUtils.sendHTTPRequest(toURL);
        remoteDir=properties.getProperty("remoteDir");
    }
    
    /**
     * Null before execute runs or when the response lacks a remoteDir entry.
     */
    public String getRemoteDir() {
        return remoteDir;
    }
}

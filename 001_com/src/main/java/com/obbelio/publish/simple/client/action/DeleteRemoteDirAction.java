/*
 * Tells the publishing server to abort the transfer into a given remote directory with one HTTP
 * request whose reply is ignored.
 */
package com.obbelio.publish.simple.client.action;

import com.obbelio.publish.simple.client.AbstractAction;
import com.obbelio.publish.simple.client.CommunicationUtils;

import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteRemoteDirAction extends AbstractAction {
    private static Log log=LogFactory.getLog(DeleteRemoteDirAction.class);
    private String remoteDir;
    private String baseHREF;
    

    public DeleteRemoteDirAction( String baseHREF,String remoteDir) {
        this.remoteDir=remoteDir;
        this.baseHREF=baseHREF;
    }

    public void execute() throws Exception {
        // A null directory makes this a no-op, so it can run even when the directory was never
        // obtained.
        if(remoteDir!=null) {
            URL toURL=new URL(baseHREF+"app/publisher.server./AbortTransfer?operation=AbortTransfer&remoteDir="+URLEncoder.encode(remoteDir,"utf-8"));
            CommunicationUtils.sendHTTPRequest(toURL);
        }

    }


}

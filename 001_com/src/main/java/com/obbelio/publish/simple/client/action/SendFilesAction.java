/*
 * Uploads a list of files through an OverHttpOutputStream to a fixed servlet under baseHREF,
 * naming a receiver handler. Everything goes through a single GZIP stream: for each file, a text
 * header is followed by its raw bytes, and the stream ends with "endTransfer". Progress goes to a
 * SendFilesListener, if one is attached, at most every 250 ms. The interrupted flag ends the
 * upload early.
 */
package com.obbelio.publish.simple.client.action;

import com.obbelio.net.OverHttpOutputStream;
import com.obbelio.publish.simple.client.AbstractAction;
import com.obbelio.publish.simple.client.SendFilesListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendFilesAction extends AbstractAction {
    private static Log log=LogFactory.getLog(SendFilesAction.class);
    private List<File> files=null;
    private String remoteDir=null;
    private String baseHREF=null;
    
    public SendFilesAction(String baseHREF,List<File> files,String remoteDir) {
        this.files=files;
        this.remoteDir=remoteDir;
        this.baseHREF=baseHREF;
    }

    public void execute() throws Exception {
       long lastUpdate=0;
       long length=0;
       OutputStream out=null;
       PrintWriter ps=null;
       OutputStreamWriter osw=null;
       byte buf[]=new byte[1024];
       int n=0; 
       long totalLength=0;
       // The sizes are summed up front so that each progress update can report bytes sent against
       // the total for all files.
       for(File file:files) {
           totalLength+=file.length();
       }
       // The servlet path is appended directly, so baseHREF must end with a slash.
       URL toURL=new URL(baseHREF+"servlet/com.obbelio.net.OverHttpInputStreamServlet");
       try {
           out=new OverHttpOutputStream(toURL,"com.obbelio.map.publisher.server.UpdateFileReceiverHandler");
           GZIPOutputStream gzout=new GZIPOutputStream(out);
           ps=new PrintWriter(new OutputStreamWriter(gzout,"UTF8"));
          
           for(File file:files) {
               if(actionListener!=null &&actionListener instanceof SendFilesListener) {
                   ((SendFilesListener)actionListener).setCurrentFileName(file.getName());
               }
               log.info("sending... "+file.getName());
               	// The header has six lines: a start marker, the remote directory, the file name,
               	// the byte length, the last-modified time in milliseconds, and an end marker.
               	ps.println("beginHeader");
               	ps.println(remoteDir);
               	ps.println(file.getName());
               	ps.println(""+file.length());
               	ps.println(""+Long.toString(file.lastModified()));
               	ps.println("endHeader");
               	
               	// The header passes through the PrintWriter's buffer, but the content is written
               	// straight to gzout. Without this flush, the header bytes would land after the
               	// file's content.
               	ps.flush();
               	FileInputStream fis=new FileInputStream(file);
               	
               	try {
                   while((n=fis.read(buf))>-1) {
                   	   gzout.write(buf,0,n);
                       // length accumulates across all files, so progress is overall rather than
                       // per file.
                       length+=n;
                       if(actionListener!=null && actionListener instanceof SendFilesListener
                               && System.currentTimeMillis()-lastUpdate>250) {
                       	((SendFilesListener)actionListener).update(length,totalLength);
                       	lastUpdate=System.currentTimeMillis();
                       }
                       if(interrupted) {
                           // Returning here skips "endTransfer" and finish(); the finally block
                           // still closes the connection.
                           return;
                       }
                   }
               	} finally {
           			fis.close();
           		}
               }
           	ps.println("endTransfer");
           	ps.flush();
        	// finish() writes the GZIP trailer before the underlying stream is flushed and closed.
        	gzout.finish();
        	out.flush();
       } finally {
           out.close();
       }
    }
}

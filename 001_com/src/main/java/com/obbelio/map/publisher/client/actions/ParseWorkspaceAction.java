/*
 * Parses the workspace file chosen by the user and stores the resulting Workspace, with its folder
 * as path, under "workspace". An unknown charset shows an "UnknowEncoding" error and ends the
 * action with the exception. A charset this JVM does not support leads to two steps: the
 * communication device converts the file to Unicode, and a fresh parser reads the result; failures
 * there show their own error and are swallowed. Other parse failures show "WorkspaceParser", and
 * the attribute is set only when the parser yields a workspace.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.om.ClientContext;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.parser.wor.WORParser;
import com.obbelio.map.publisher.client.PublisherCommunicationDevice;
import com.obbelio.map.publisher.client.PublisherError;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.MissingResourceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParseWorkspaceAction extends AbstractAction {
   private final static Log log = LogFactory.getLog(ParseWorkspaceAction.class);

   public void execute() throws Exception {
       File worFile = (File) context.getAttribute("selectedFile");
       PublisherCommunicationDevice comm = (PublisherCommunicationDevice) context.getAttribute("communicationDevice");

       WORParser parser = new WORParser(new ClientContext(new File(worFile.getParent()), context));
       try {
           try {
               parser.parse(worFile);
           } catch (MissingResourceException e) {
               log.error(e);
               ((PublisherError)context.getAttribute("publisherError")).showError("UnknowEncoding", "file=" + URLEncoder.encode(worFile.getAbsolutePath(), "utf-8") +
                                               "&charset=" + URLEncoder.encode(e.getKey(), "utf-8"));
               // A throw from a catch clause skips the sibling catch below, and the outer
               // Throwable catch rethrows it, so execute ends here.
               throw e;
           } catch (UnsupportedEncodingException e) {
               log.error(e);
               // A new stream reads the file from its start; it is closed in the finally block
               // whatever happens.
               FileInputStream fis = new FileInputStream(worFile);
               InputStream is = null;
               try {
                   // The charset is read from the first parser while it is still in place, so this
                   // conversion must come before the parser is replaced.
                   try {
                       is = comm.convertFileToUnicode(fis, parser.getCharset());
                   } catch (Exception ee) {
                       log.error(ee);
                       ((PublisherError)context.getAttribute("publisherError")).showError("ServerEncoding",
                                                       "file=" + URLEncoder.encode(worFile.getAbsolutePath(), "utf-8") +
                                                       "&charset=" + URLEncoder.encode(parser.getCharset(), "utf-8"));
                       throw ee;
                   }
                   // reinits the parser
                   parser = new WORParser(new ClientContext(new File(worFile.getParent()), context));
                   try {
                       // The converted stream is parsed with the UTF8 charset name, not with the
                       // charset the file declared.
                       parser.parse(is, "UTF8");
                   } catch (Exception ee) {
                       log.error(ee);
                       ((PublisherError)context.getAttribute("publisherError")).showError("WorkspaceParser");
                       throw ee;
                   }
               } catch (Exception ex) {
                   // error already considered
               } finally {
                   fis.close();
               }
           } catch (Exception e) {
               // Reached by any other exception from the first parse; the error is shown and
               // execution continues to the workspace check.
               log.error(e);
               ((PublisherError)context.getAttribute("publisherError")).showError("WorkspaceParser");
           }
       } catch (Throwable t) {
           throw t;
       }
       Workspace workspace = parser.getWorkspace();
       if (workspace == null) {
           ((PublisherError)context.getAttribute("publisherError")).showError("WorkspaceParser");
       }
       else {
           // The path is the folder holding the workspace file.
           workspace.setPath(worFile.getParent());
           context.setAttribute("workspace", workspace);
       }

   }
}

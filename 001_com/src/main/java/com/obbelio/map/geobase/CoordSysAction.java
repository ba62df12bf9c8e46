/*
 * Completes a table-creation wizard step: it stores the chosen projection in the session's
 * connection properties, resolves the target folder, and checks that the session principal owns
 * it. It then creates a fresh .TAB file there, registers it as a shared table and writes it with a
 * writer class chosen by access type. Failures mostly redirect to the fail forward with an error
 * code plus root and folder in the query string, and are recorded through logOperation. The
 * finally block handles deleting the previous table file on a rewrite.
 */
package com.obbelio.map.geobase;

import com.obbelio.acl.PermissionImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.log.Constants;
import com.obbelio.map.log.OperationLogger;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CoordSysAction extends Action implements Constants {

    private static Log log = LogFactory.getLog(CoordSysAction.class);
    /**
     * Obtained from OperationLogger.getLogger() in the constructor and used only by logOperation
     * to record wizard results.
     */
    private OperationLogger operationLogger;

    public CoordSysAction() {
        operationLogger = OperationLogger.getLogger();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        ActionErrors errors = new ActionErrors();

        CoordSysForm coordSysForm = (CoordSysForm) form;
        // A null or empty projection leaves any existing coordSys entry untouched; a value such as
        // "X" is stored as "Earth Projection X".
        String coordSys = coordSysForm.getProjectionTypes();

        // The session must already hold dBconnectionProperties with URL-encoded "root" and
        // "folder" entries, because both are read and decoded below regardless of the projection.
        Properties dBconnectionProperties = (Properties) request.getSession().getAttribute("dBconnectionProperties");
        if (coordSys != null && coordSys.length() > 0) {
            dBconnectionProperties.put("coordSys", "Earth Projection " + coordSys);
        }

        String folder = null;

        // Decode folder and root stored in session before instantiating File,
        // Need to check possible file existence
        String root = URLDecoder.decode((String) dBconnectionProperties.get("root"), "utf-8");

        // The decoded root and folder are resolved to an absolute path; any failure redirects with
        // error.folderNoExists, passing the stored values URL-encoded again in the query string.
        try {
            folder = RootReference.getAbsolutePath(root, URLDecoder.decode((String) dBconnectionProperties
                    .get("folder"), "utf-8"));
        } catch (Exception serverError) {
            String path = pathHelper(mapping, "error.folderNoExists"
                    + "&root="+URLEncoder.encode((String)dBconnectionProperties.get("root"), "utf-8")
                    + "&folder="+URLEncoder.encode((String)dBconnectionProperties.get("folder"), "utf-8"));
           
            ActionForward actionForward = new ActionForward(path, true);
            log.debug("serverError=" + serverError);
            logOperation(false, request, dBconnectionProperties, serverError, null);
            return actionForward;
        }

        File file = null;
        File canonicalFolder = null;
        ActionForward actionForward;
        boolean written = false;

        // Need to verify that user has permission to save table in the folder
        // chosen by them - verify if owner of folder
        try {
            // The permission check uses the canonical path, so a folder reached through another
            // spelling of the same location gets the same answer.
            canonicalFolder = new File(folder);
            if (!SharedTable.checkPermission(canonicalFolder.getCanonicalPath(), (Principal) request.getSession()
                    .getAttribute("user.principal"), new PermissionImpl("owner"))) {
                String path = pathHelper(mapping, "ownerFolder"
                        + "&root="+URLEncoder.encode((String)dBconnectionProperties.get("root"), "utf-8")
                        + "&folder="+URLEncoder.encode((String)dBconnectionProperties.get("folder"), "utf-8"));
                
                actionForward = new ActionForward(path, true);
                logOperation(false, request, dBconnectionProperties, null, "Not owner of folder");
                return actionForward;
            }
        } catch (Exception e) {
            // Any exception raised while checking, including one from getCanonicalPath, surfaces
            // as an IOException with this fixed message.
            throw new IOException("Unable to verify permission");
        }

        // Table file in the chosen folder
        file = new File(folder, dBconnectionProperties.get("newMapInfoFileName") + ".TAB");
        // Names containing path parts such as "../roads" or "sub/roads" resolve to a different
        // canonical parent and are rejected here before anything is created or deleted.
        if (!isInFolder(file, canonicalFolder)) {
            String path = pathHelper(mapping, "unableCreateTableFile"
                    + "&root="+URLEncoder.encode((String)dBconnectionProperties.get("root"), "utf-8")
                    + "&folder="+URLEncoder.encode((String)dBconnectionProperties.get("folder"), "utf-8"));

            actionForward = new ActionForward(path, true);
            logOperation(false, request, dBconnectionProperties, null, "Table file name outside of folder");
            return actionForward;
        }

        // The try/finally lets the rewrite cleanup run after the success path has already returned
        // its forward.
        try {

            // Check file existence
            // If file exists, delete it; if it cannot be deleted,
            // show user message
            if (file.exists() && !file.delete()) {
                String path = pathHelper(mapping, "tableAlreadyExists" 
                        + "&root="+URLEncoder.encode((String)dBconnectionProperties.get("root"), "utf-8")
                        + "&folder="+URLEncoder.encode((String)dBconnectionProperties.get("folder"), "utf-8"));
                
                actionForward = new ActionForward(path, true);
                logOperation(false, request, dBconnectionProperties, null, "File exist");
                return actionForward;
            }
            // Check if file created; if not, stop and show an error message to
            // the user
            if (!file.createNewFile()) {
                String path = pathHelper(mapping, "unableCreateTableFile"
                        + "&root="+URLEncoder.encode((String)dBconnectionProperties.get("root"), "utf-8")
                        + "&folder="+URLEncoder.encode((String)dBconnectionProperties.get("folder"), "utf-8"));
                
                actionForward = new ActionForward(path, true);
                logOperation(false, request, dBconnectionProperties, null, "Unable to create table file");
                return actionForward;
            }
            file.delete();
            // A SharedTable is registered only when none exists for this canonical path, and it is
            // created with the session principal; registration errors redirect with
            // unableCreateTableFile.
            if (SharedTable.get(file.getCanonicalPath()) == null) {
                try {
                    SharedTable table = new SharedTable(file.getCanonicalPath());
                    table.create((Principal) request.getSession().getAttribute("user.principal"));
                } catch (Exception e) {
                    log.error("", e);
                    String path = pathHelper(mapping, "unableCreateTableFile"
                            + "&root="+URLEncoder.encode((String)dBconnectionProperties.get("root"), "utf-8")
                            + "&folder="+URLEncoder.encode((String)dBconnectionProperties.get("folder"), "utf-8"));
                    
                    actionForward = new ActionForward(path, true);
                    logOperation(false, request, dBconnectionProperties, null, "Unable to create table file");
                    return actionForward;
                }
            }

            JDBCTabWriterCommand tabWriter = null;
            try
            {
                // Get TabWriter command class associated with the currently
                // selected
                // access method and load it
                ResourceBundle dbmsWizardConf = AddTableWizardUtil.getConfig();
                // The writer class name is read from the wizard configuration, e.g. accessType "A"
                // looks up "accessType.A.data.provider.tab.writer.class"; the class must implement
                // JDBCTabWriterCommand, and any loading or instantiation error becomes a
                // ServletException.
                String accessType = dBconnectionProperties.getProperty("accessType");
                String commandClassName = dbmsWizardConf
                        .getString("accessType." + accessType + "." + "data.provider.tab.writer" + "." + "class");
    
                // Load the command class through this class's loader and invoke
                Class commandClass = this.getClass().getClassLoader().loadClass(commandClassName);
                tabWriter = (JDBCTabWriterCommand) commandClass.newInstance();
                tabWriter.setProperties(dBconnectionProperties);
            }
            catch(Exception e)
            {
                throw new ServletException(e);
            }
            
            // Write the .tab file
            try {

                tabWriter.toFile(file);
                // written is set only after toFile returns, so the finally block never removes the
                // old table when writing failed.
                written = true;

                String path = mapping.findForward("/map.geobase.CoordSys.end").getPath();
                actionForward = new ActionForward(path, false);

                // The errors collection saved here holds no messages, since nothing in this method
                // adds any.
                saveErrors(request, errors);

                logOperation(true, request, dBconnectionProperties, null, null);
                return actionForward;
            } catch (Exception e) {
                log.error("", e);
                String path = pathHelper(mapping, "unableToWriteMetaData"
                        + "&root="+URLEncoder.encode((String)dBconnectionProperties.get("root"), "utf-8")
                        + "&folder="+URLEncoder.encode((String)dBconnectionProperties.get("folder"), "utf-8"));
                
                actionForward = new ActionForward(path, true);
                log.error("", e);
                logOperation(false, request, dBconnectionProperties, e, null);
                return actionForward;
            }

        } finally {
            // Once the table is written, when it is rewritten under a new name, e.g. "old" saved
            // as "new.TAB", the previous "old.TAB" in the same folder is deleted.
            if (dBconnectionProperties.getProperty("rewrite") != null && written && errors.size() == 0
                    && !file.getName().equals(dBconnectionProperties.getProperty("rewrite") + ".TAB")) {

                // On a rewrite with "rewrite" set to "old" and the new file "new.TAB", "old.TAB"
                // in the same folder is removed; if the new file is itself "old.TAB" the condition
                // above skips it so the fresh file survives.
                File del = new File(file.getParent(), dBconnectionProperties.getProperty("rewrite") + ".TAB");
                if (isInFolder(del, canonicalFolder)) {
                    del.delete();
                }
            }
        }
    }

    /**
     * Compares canonical forms, so ".." segments and symbolic links are resolved before checking
     * that the file's parent is exactly the folder; a file with no parent is never in the folder.
     */
    private static boolean isInFolder(File file, File folder) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(folder.getCanonicalFile());
    }

    /**
     * ErrorMessage may already carry "&root=...&folder=..." parameters, so the result looks like
     * "<fail path>?error=ownerFolder&root=...&folder=..."; the fail forward's path is assumed to
     * have no query string of its own.
     */
    private String pathHelper(ActionMapping mapping, String ErrorMessage) {

        String error = ErrorMessage;
        String path = mapping.findForward("/map.geobase.CoordSys.fail").getPath();
        path = path + "?error=" + error;
        return path;
    }

    /**
     * The error text joins the exception class name and the message when both are given, and
     * becomes "none" when neither is. Driver, url, host and query are each written as "null" when
     * absent, and success is recorded as "yes" or "no".
     */
    private void logOperation(boolean success, HttpServletRequest request, Properties prop, Exception e, String message) {
        String error = null;
        String msg = null;
        String infoErrorLine = null;

        if (e != null) {
            error = "An error occur whith this exception type: " + e.getClass().getName();
        }
        if (message != null) {
            msg = "messsage error but not an exception:" + message;
        }

        String driver = prop.get("driver") != null ? (String) prop.get("driver") : "null";
        String url = prop.get("url") != null ? (String) prop.get("url") : "null";
        String host = prop.get("host") != null ? (String) prop.get("host") : "null";
        String query = prop.get("query") != null ? (String) prop.get("query") : "null";
        String sessionElements = "driver=" + driver + ",url=" + url + ",host=" + host + ",query=" + query;
        String s = "<Desc>Result from dataBaseWizard</Desc>";
        if (e != null || message != null) {
            infoErrorLine = (error != null ? error : "") + (msg != null ? msg : "");
        }
        String errorToLogging = (infoErrorLine != null) ? infoErrorLine : "none";
        String info = "formElements received in ManConnectionAction: " + sessionElements;
        String isSuccess = success ? "yes" : "no";
        operationLogger.log("dataBaseWizard", "Result from dataBaseWizard at the end of the process", info,
                errorToLogging, isSuccess, request);
    }
}

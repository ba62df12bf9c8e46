/*
 * Handles the attachment form of a workspace: for the action "new" or "update" it builds a byte
 * stream from either a typed URL or an uploaded file, finds a numeric document type for the file's
 * MIME type (adding a new type row when none matches), and hands everything to an
 * AddAttachmentCommand whose class name is read from the SQL properties, inside one JDBC
 * transaction. The steps report back through instance fields (error, malformedURL, unknownHost,
 * ff, workspaceKey) rather than return values. execute is synchronized because Struts uses one
 * action instance for all requests, and those fields would otherwise mix between requests. execute
 * then forwards to the success page, passing the outcome in the query string or as Struts
 * messages.
 */
package com.obbelio.map.edit.attachments;

import com.obbelio.map.db.Project;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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
import org.apache.struts.action.ActionMessage;
import org.apache.struts.upload.FormFile;

/**
 * Action used to add or update a document attached to a workspace.
 */
public class AddAttachmentsAction extends Action {
    private static Log log = LogFactory.getLog(AddAttachmentsAction.class);
    /**
     * Holds "ok", "fail" or "maxFileSize"; each add or update starts by setting "ok", and execute
     * copies the final value into the forward path.
     */
    private String error = "ok";
    /**
     * Set only for "doc" requests, so for URL requests it still holds the file of an earlier
     * request.
     */
    private FormFile ff = null;
    private String workspaceKey = null;

    /**
     * A non-null value in these two fields asks execute to add the matching message; execute
     * clears whichever one it reports.
     */
    private String unknownHost = null;
    private String malformedURL = null;

    /**
     * Used when no type id can be found and also as the "nothing new to insert" marker in
     * insertNewTypeId.
     */
    public static final int DEFAULT_TYPE_ID = 5;
    public static final String DEFAULT_ICONE_URL = "ui/base/pub/edit/attachments/images/default.gif";
    public static final String DEFAULT_ATTACHMENT_TYPE = "application/octet-stream";
	private OperationLogger operationLogger = OperationLogger.getLogger();

    public synchronized ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {

        AddAttachmentsForm aaf;
        ActionErrors errors = new ActionErrors();
        aaf = (AddAttachmentsForm) form;

        workspaceKey = StringUtil.decode(aaf.getWorkspaceKey());
        
        if (aaf.getDocumentType().equals("doc")) {
            ff = aaf.getChoosedFile();
        }

        // if (aaf) is new Document
        try {
       		// An action other than "new" or "update" does no database work, and error keeps the
       		// value left by the previous request.
       		if (aaf.getActionToPerform().equals("new")) {
                addAttachedDocument(aaf, request);
            }
    		// if (aaf) is update Document
       		if (aaf.getActionToPerform().equals("update")) {
                updateAttachedDocument(aaf, request);
            }
        }
        catch (Exception e){
            error = "fail";
            log.error("",e);
        }

        String path = mapping.findForward(
                "/map.edit.attachments.AddAttachmentsAction.success").getPath();
        String errorMsg = "";
         // insérer dans errors
      
		if (malformedURL != null) {
			errors.add("malformedURL",
			        new ActionMessage(
			                "error.com.obbelio.map.edit.attachments.addAttachmentsAction.malformedURL"));
			malformedURL = null;
		} else if (unknownHost != null) {
			errors.add(
					"unknownHost",
					new ActionMessage(
							"error.com.obbelio.map.edit.attachments.addAttachmentsAction.unknownHost"));
			unknownHost = null;
		} else {
			errorMsg = "&error=" + error;

		}
       
		// The random "r" value makes each forward URL different so the page is not served from a
		// cache, for example "&r=4821.73".
		String refreshParam = "&r=" + (Math.random() * 10000);
        path = path + "?workspaceKey=" + StringUtil.encode(workspaceKey) +
        errorMsg + refreshParam;
        ActionForward actionForward = new ActionForward(path, false);

        saveErrors(request, errors);
        return actionForward;
    }

    private void addAttachedDocument(AddAttachmentsForm aaf,
            HttpServletRequest request) throws SQLException,
    UnsupportedEncodingException {

        error = "ok";
        // Autocommit stays on while the project row is checked and created, so that step is not
        // part of the attachment transaction.
        Connection db = StatsDataSource.getDataSource().getConnection();
        // On demande pas a la base de faire des tansactions
        db.setAutoCommit(true);
        try {
            // A missing project row is created first; a failure here is only logged and the insert
            // is still attempted.
            if (!Project.exists(workspaceKey)) {
                new Project(workspaceKey, null).create();
            }
        }
        catch (Exception e) {
            log.error("",e);
        }

        int typeId = DEFAULT_TYPE_ID;
        InputStream stream = null;
        int streamLength = 0;
        String name = aaf.getName();
        Date publishedDate = new Date(System.currentTimeMillis());
        String fileName = "";
        String charset = request.getCharacterEncoding();
        int size = 0;
        byte[] bytes = null;

        if (aaf.getDocumentType().equals("url")) {
            // we verify if the URL is correct
            String host = null;
            try {
                URL url = new URL(aaf.getUrlLink());
                host = url.getHost();
                // The connection is opened only to check that the link can be reached; nothing is
                // read from it.
                URLConnection conn = url.openConnection();
                conn.connect();

            }
            catch (MalformedURLException mfue) {
                // Only a malformed URL stops the add; the other failures below set a flag but
                // still store the link.
                malformedURL = "malformedURL";
                log.error(mfue);
                db.close();
                return;
            }
            catch (UnknownHostException uhe) {
                unknownHost = "unknownHost";
                log.error(uhe);
            }
            catch(ConnectException ce){//esto es cuando la URL no va no se puede conectar
               unknownHost = "unknownHost";
                log.error(ce);
            }
            catch (Exception e) {
                // Other failures set the malformedURL field, so execute shows the malformed-URL
                // message even though the link is stored.
                malformedURL = "unknownHost";
                log.error(e);
            }

            // Links use type 1 and store the URL text itself as content, encoded with the platform
            // default charset, with the current time in milliseconds as file name.
            typeId = 1;
            String tempStr = System.currentTimeMillis() + "";
            String urlLink = aaf.getUrlLink();

            byte[] byts = urlLink.getBytes();
            size = byts.length;
            stream = new ByteArrayInputStream(byts);
            fileName = tempStr;
            streamLength = urlLink.getBytes().length;
        }
        else {
            // The limit is in kilobytes, so 2048 means 2 MB unless the "maxFileSize" setting
            // replaces it.
            int maxFileSize = 2048; // 2 Mo default

            if (ff.getFileSize() <= 0) {
                error = "fail";
                db.close();
                return;
            }
            if (Tools.getString("maxFileSize") != null) {
                maxFileSize = Tools.getInt("maxFileSize");
            }
            // Integer division in KB: a 3,000,000-byte file is 2929 KB, more than 2048, so error
            // becomes "maxFileSize"; 2,097,152 bytes is exactly 2048 and passes.
            if (maxFileSize < (ff.getFileSize() / 1024)) {
                error = "maxFileSize";
                db.close();
                return;
            }
            try {
               // If the name cannot be converted, fileName stays "" and the add goes on.
               fileName = getFileNameUTF(ff.getFileName());
            }
            catch(Exception ex){
            }

            // A blank or single-space title falls back to the uploaded file's name.
            if (name.equals("") || name.equals(" ")) {
                name = fileName;
            }
            // The lookup may set error to "fail" as a side effect, which the check after the
            // branch catches.
            typeId = getDocumentTypeId(ff.getContentType());
            try {
                stream = ff.getInputStream();
            }
            catch (Exception e) {
                log.error("",e);
            }
            size = ff.getFileSize();
            streamLength = ff.getFileSize();
        }
        // Autocommit is turned off only now, so the command's work below commits or rolls back as
        // one unit.
        db.setAutoCommit(false);

        // Catches failures flagged earlier, such as a failed type lookup, before any attachment
        // row is written.
        if (!error.equals("ok")) {
            db.close();
            return;
        }

        try {
            // Load SQL class name from properties file and create instance
            String commandClassName = StatsDataSource.getSQLProperty(
                "com.obbelio.map.edit.attachments.AddAttachmentsAction",
                "commandClassName");
            // The class named in the SQL properties needs a public no-argument constructor and
            // must implement AddAttachmentCommand, or the cast fails and the add becomes "fail".
            Class clazz = Class.forName(commandClassName);
            AddAttachmentCommand addAttachmentCommand = (AddAttachmentCommand) clazz.newInstance();
            
            addAttachmentCommand.addAttachment(db, workspaceKey, stream, streamLength, name,
            publishedDate, fileName, charset, size, typeId);
            
            db.commit();
       	} catch(Exception e) {
			// Failures are also recorded in the operation log with the exception's class name and
			// the "no" success marker.
			operationLogger.log("AddAttachment", workspaceKey, name,
					e.getClass().getName(), "no", request);
            error = "fail";
            log.error("",e);
            db.rollback();
        } finally {
            // Autocommit is restored before close so the connection does not keep the
            // manual-commit mode.
            db.setAutoCommit(true);
            db.close();      
        }
    }

    protected String getFileNameUTF(String name)
    throws UnsupportedEncodingException {
        // Encodes the name as UTF-8 bytes and decodes them again with the same charset.
        return new String(name.getBytes("UTF-8"), "UTF-8");
    }



    public void updateAttachedDocument(AddAttachmentsForm aaf,
	            HttpServletRequest request) throws SQLException {

        error = "ok";
        Connection db = StatsDataSource.getDataSource().getConnection();
        db.setAutoCommit(true);

		// An empty document id fails the update without touching the database.
		if (!aaf.getDocumentID().equals("")) {
			InputStream stream = null;
			int id;
			try {
				// A non-numeric id, such as "12a", sets "fail" and returns before any update.
				id = new Integer(aaf.getDocumentID()).intValue();
			}
			catch (NumberFormatException nfe) {
				error = "fail";
				db.close();
				return;
			}
			int typeId = DEFAULT_TYPE_ID;
			int streamLength = 0;
			String name = aaf.getName();
			Date publishedDate = new Date(System.currentTimeMillis());
			String charset = request.getCharacterEncoding();
			String fileName = "temp";
			int size = 0;
			byte[] bytes = null;
			
			if (aaf.getDocumentType().equals("url")) {
                typeId = 1;
                // we verify if the URL is correct
                try {
                    URL url = new URL(aaf.getUrlLink());
                    URLConnection conn = url.openConnection();
                    conn.connect();
                }
                catch (MalformedURLException mfue) {
                    malformedURL = "malformedURL";
                    log.error(mfue);
                    db.close();
                    return;
                }
                catch (UnknownHostException uhe) {
                    unknownHost = "unknownHost";
                    log.error(uhe);
                }
                catch (Exception e) {
                    error = "fail";
                    log.error(e);
                }
                String urlLink = aaf.getUrlLink();
                byte[] byts = urlLink.getBytes();
                size = byts.length;
                stream = new ByteArrayInputStream(byts);
                streamLength = urlLink.getBytes().length;
                fileName = System.currentTimeMillis() + "";
            }
            else {
                // In updates the title is not filled from the file name, and the type is looked up
                // before the empty-file check.
                typeId = getDocumentTypeId(ff.getContentType());

                try {
                    fileName = getFileNameUTF(ff.getFileName());
                    stream = ff.getInputStream();
                }
                catch (Exception e) {
                    log.error("",e);
                }
                
                // An empty or missing upload fails here, after the stream has already been
                // requested.
                if (ff.getFileSize() <= 0) {
                    error = "fail";
                    db.close();
                    return;
                }
                
                size = ff.getFileSize();
                streamLength = ff.getFileSize();
            }
            // As in the add path, the update runs in its own transaction that commits or rolls
            // back as a whole.
            db.setAutoCommit(false);
            try {
                // Load SQL class name from properties file and create instance
                String commandClassName = StatsDataSource.getSQLProperty(
                    "com.obbelio.map.edit.attachments.AddAttachmentsAction",
                    "commandClassName");
                Class clazz = Class.forName(commandClassName);
                AddAttachmentCommand addAttachmentCommand = (AddAttachmentCommand) clazz.newInstance();
                
                addAttachmentCommand.updateAttachment(db, id, stream, streamLength, name, publishedDate,
                    fileName, charset, size, typeId);
                
                db.commit();
            }
            catch (Exception e) {
                error = "fail";
                log.error("",e);
                db.rollback();
            } finally {
                db.setAutoCommit(true);
                db.close();      
            }            
        }
        else {
            error = "fail";
            db.close();
        }
    }

    /**
     * Uses a separate connection from the caller's, so a type added here is committed before the
     * attachment transaction starts.
     */
    private int getDocumentTypeId(String mimeType) {
        Connection db = null;
        try {
            ResultSet rs = null;
            String sql = StatsDataSource.getSQLProperty(
                    "com.obbelio.map.edit.attachments.AddAttachmentsAction",
            "selectTypeId");

            db = StatsDataSource.getDataSource().getConnection();
            PreparedStatement pstmt = db.prepareStatement(sql);
            try {
                pstmt.setString(1, mimeType);
                
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    return rs.getInt("typeId");
                } else {
                // The mime type could not be found so we try to insert its
                // corresponding value in the database
                    return insertNewTypeId(mimeType);
                }
                
            } finally {
                pstmt.close();
            }            
            
        }
        catch (Exception e) {
            // Any failure sets error to "fail" and falls through to DEFAULT_TYPE_ID.
            error = "fail";
            log.error("", e);
        } finally {
            try {
                db.close();
            }
            catch (SQLException e) {
                log.error("", e);
            }
        }
        return DEFAULT_TYPE_ID;
    }

    /**
     * Builds the new id as the row count returned by the "count" query plus one, inserts it with
     * the default icon, and returns it.
     */
    private int insertNewTypeId(String mimeType) {
        Connection db = null;
        int newTypeId = DEFAULT_TYPE_ID;
        try {
            db = StatsDataSource.getDataSource().getConnection();
            Statement stmt = db.createStatement();
            db.setAutoCommit(false);
            try {
                String sql = StatsDataSource.getSQLProperty(
                    "com.obbelio.map.edit.attachments.AddAttachmentsAction", "count");
                ResultSet resultSet  = stmt.executeQuery(sql);

                resultSet.next();
                // For example, a count of 7 gives type id 8.
                newTypeId = resultSet.getInt(1) + 1;

            }
            catch (SQLException e) {
                log.error("",e);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }                    
                } catch(Exception e) {
                    error = "fail";
                    log.error("",e);
                }
            }

            // If the count query failed, or the count was 4 so the new id equals DEFAULT_TYPE_ID,
            // nothing is inserted and 5 is returned.
            if (newTypeId != DEFAULT_TYPE_ID) {
                String sql2 = StatsDataSource.getSQLProperty(
                        "com.obbelio.map.edit.attachments.AddAttachmentsAction",
                        "insertTypeId");
                    PreparedStatement pstmt = db.prepareStatement(sql2);
                   
                    try {
                        pstmt.setInt(1, newTypeId);
                        pstmt.setString(2, DEFAULT_ICONE_URL);
                        pstmt.setString(3, mimeType);
                        pstmt.executeUpdate();
                    } finally {
                        pstmt.close();
                    }                  
            }
            db.commit();


        }
        catch (Exception e) {
            try {
                // Rolls back the count and insert, then marks the request as failed.
                db.rollback();
            } catch (SQLException ex) {
                log.error("", ex);
            }
            error = "fail";
            log.error("",e);
        } finally {
            try {
                // Autocommit is restored before the connection is closed.
                db.setAutoCommit(true);
                if (db != null) {
                    db.close();
                } 
            } catch(Exception e) {
                log.error("", e);
            }
        }
        return newTypeId;
    }
}

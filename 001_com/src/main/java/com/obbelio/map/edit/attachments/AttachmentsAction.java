/*
 * Renames a stored document. The new name and document id come from the Struts form and are
 * written with an SQL "update" statement, which is then committed. The result is turned into an
 * "ok" or "fail" status, which is passed on to the success page together with the workspace key.
 */
package com.obbelio.map.edit.attachments;

import com.obbelio.map.db.StatsDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Updates document name
 */
public class AttachmentsAction extends Action{
	private static Log log = LogFactory.getLog(AttachmentsAction.class);
	
	/**
	 * Called by struts via AttachmentsForm <br>
	 * Updates document name. See: AttachmentsForm. <br> 
	 * Gets all from AttachmentsForm. mapping should be only for "AttachmentsAction.java".<br> 
	 * Note that some AttachmentsForm methods can return null or empty String.<br>   
	 * Return -> the success forward with error status and workspace key.
	 */
	public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
        // Starts as "ok" and becomes "fail" when the new name is empty or when any step from
        // getting the connection to the commit throws.
        String error = "ok";
		AttachmentsForm attachmentsForm = (AttachmentsForm)form;
		String workspaceKey=attachmentsForm.getWorkspaceKey();
        Attachment[] attachmts=null;
		
		// An empty new name skips the database entirely and reports "fail".
		if(!attachmentsForm.getNewDocumentName().equals("")){
			try {
                Connection db = StatsDataSource.getDataSource().getConnection();
                // The SQL text is looked up by class name and the key "update". Parameter 1 is
                // bound to the new name and parameter 2 to the document id, so the statement must
                // use that order.
                String sql = StatsDataSource.getSQLProperty("com.obbelio.map.edit.attachments.AttachmentsAction", "update");
                try {
					PreparedStatement pstmt = db.prepareStatement(sql);
					try
					{
						pstmt.setString(1, attachmentsForm.getNewDocumentName());
						pstmt.setInt(2, attachmentsForm.getDocument_ID());
						
					    pstmt.executeUpdate();
					}
					finally
					{
					  pstmt.close();
					}
	                // The commit runs only if executeUpdate returned normally; an exception jumps
	                // to the catch below and skips it.
	                db.commit();
	            } catch (Exception e) {
            		error = "fail";
	                log.error("", e);
	            } finally {
                  db.close();
	            }

            } catch (Exception ex) {
            	error = "fail";
                log.error("", ex);
	        }
		}else{
			error="fail";
		}

        String path = mapping.findForward("/map.edit.attachments.AttachmentsAction.success").getPath();
        // With the status "ok" and workspace key W1, this builds "<forward
        // path>?error=ok&workspaceKey=W1&closeWindow=true".
        path = path + "?error=" + error + "&workspaceKey=" + workspaceKey + "&closeWindow=true";
        // The false flag makes Struts forward to the path inside the server instead of sending a
        // client redirect.
        return new ActionForward(path, false);
    }
}

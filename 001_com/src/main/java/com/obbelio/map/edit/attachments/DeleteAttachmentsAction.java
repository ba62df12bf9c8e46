/*
 * Deletes the attachments whose ids arrive as the "attachedDoc" request values, but only when
 * "actionToPerform" is "delete". One ViewAttachmentsCommand, set to the request's workspace key,
 * is reused with each id in turn. The "ok" or "fail" status and the workspace key are then
 * forwarded to the success page.
 */
package com.obbelio.map.edit.attachments;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Deletes the selected attachments. Returns to the success page with the error status
 */
public class DeleteAttachmentsAction extends Action {
	public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
            throws IOException, ServletException {
	
		String error="ok";
		String workspaceKey=request.getParameter("workspaceKey");
		String actionToPerform=request.getParameter("actionToPerform");
		ViewAttachmentsCommand vac=new ViewAttachmentsCommand();
		vac.setWorkspaceKey(workspaceKey);
	
		String[] attachmentsIDs=request.getParameterValues("attachedDoc");

		// Any other action, or no checked documents, deletes nothing and leaves the status "ok".
		if(actionToPerform.equals("delete") && attachmentsIDs != null){
			for(int n=0;n<attachmentsIDs.length;n++){
				// Each id is parsed from its string; a non-numeric value throws
				// NumberFormatException out of execute.
				vac.setId(new Integer(attachmentsIDs[n]));
				// The loop stops at the first failure. For example, with ids 4, 7 and 9 where 7
				// fails, document 4 stays deleted and 9 is never tried.
				if(!vac.deleteAttachment()){
					error="fail";	
					break;
				}
			}
		}

		String path = mapping.findForward("/map.edit.attachments.DeleteAttachmentsAction.success").getPath();
	    path = path + "?error=" + error + "&workspaceKey=" + workspaceKey; 
	    return new ActionForward(path, false);
	}
}

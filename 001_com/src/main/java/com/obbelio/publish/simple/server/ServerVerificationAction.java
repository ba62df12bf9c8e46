package com.obbelio.publish.simple.server;

import com.obbelio.map.publisher.server.UpdateFileReceiverHandler;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action that validates and reports back whether the project has
 * been publish correctly.
 *
 */
public class ServerVerificationAction extends Action {
    private static final Log log = LogFactory.getLog(ServerVerificationAction.class);

    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it).
     * Return an <code>ActionForward</code> instance describing where and how
     * control should be forwarded, or <code>null</code> if the response has
     * already been completed.
     * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @exception Exception if a standard exception occurs
     *
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try {

            Locale locale = (Locale) request.getSession().getAttribute(
                               "preferredLocale");

            Publish publish = new Publish();
            if (!UpdateFileReceiverHandler.isInside(new File((File) getServlet().getServletContext().getAttribute("javax.servlet.context.tempdir"), "publisherTemp"), new File(request.getParameter("remoteDir")))) {
                throw new IOException("invalid remote directory " + request.getParameter("remoteDir"));
            }
            publish.setRemoteDir(request.getParameter("remoteDir"));
            publish.setLocale(locale);
            publish.publish();

            String result = buildResponse(publish);
            response.getWriter().print(result);
        } catch (Exception e) {
            response.getWriter().print("error");
            log.error("Unable to verify project", e);
            throw e;
        }
        // request handled in servlet - no need to forward
        return null;
    }


    /**
     * Builds a simple response with success status and generated messages.
     *
     * @param publish Publish
     * @return String
     */
    private String buildResponse(Publish publish) {
        StringBuffer sb = new StringBuffer();
        int i = 1;
        if (publish.getErrors().size() > 0) {
            sb.append("errors=true\n");
        }
        Iterator it = publish.getErrors().iterator();
        while (it.hasNext()) {
            sb.append("error").append(i++).append("=").append(it.next()).append("\n");
        }
        i = 1;
        it = publish.getWarnings().iterator();
        while (it.hasNext()) {
            sb.append("warning").append(i++).append("=").append(it.next()).append("\n");
        }

        sb.append("workspaceKey=").append(publish.getWorkspaceKey());

        return sb.toString();
    }
}

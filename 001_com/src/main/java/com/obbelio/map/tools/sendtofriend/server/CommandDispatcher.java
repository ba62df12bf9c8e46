/*
 * Handles the send-to-friend server commands: showing the mail form and sending the current map by
 * email. processMailCommand builds a MailMessage from request fields and the workspace's
 * "sendtofriend.*" settings, and can store a session snapshot. It gets the HTML body by requesting
 * SendToFriendMail.jsp over HTTP from this same server, then attaches a freshly rendered map
 * image. Finally it sends the message and redirects to Success.jsp, or to Error.jsp on failure.
 * Internal requests use getLocalBaseURL, which addresses the server by its local address and port
 * rather than the client-facing Host header.
 */
package com.obbelio.map.tools.sendtofriend.server;

import com.obbelio.applets.URLRewritingHelper;
import com.obbelio.mail.ContentMimeBodyPart;
import com.obbelio.mail.MailMessage;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.servlets.LocaleUtil;
import com.obbelio.util.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommandDispatcher extends AbstractCommandDispatcher implements ServerProtocolString {

    private static final Log log = LogFactory.getLog(CommandDispatcher.class);

    @Override
    public void reset() {
    }

    /**
     * Looks up the page variant for the session's "preferredLocale" under the web root's real file
     * path, using LocaleUtil.
     */
    public String getLocalizedPage(String page) {
        Locale locale = (Locale) getRequest().getSession().getAttribute("preferredLocale");
        String contextPath = getServlet().getServletContext().getRealPath("/");
        return LocaleUtil.find(locale, contextPath, page);
    }

    public void processSendTofriendCommand() throws Exception {
        // Forwards to the mail form, passing mapInstanceKey through unencoded.
        String path = "/ui/base/sendtofriend/SendToFriend.jsp" + "?" + "mapInstanceKey=" + getRequest().getParameter("mapInstanceKey");
        dispatch(path);
    }

    public void processMailCommand() throws Exception {
        // These lookups run before the try block, so an unknown mapInstanceKey propagates as an
        // exception instead of leading to Error.jsp.
        MapWrapper mapWrapper = getMapWrapper(getRequest().getParameter("mapInstanceKey"));
        Workspace workspace = mapWrapper.getWorkspace();
        String serverInfo = getServlet().getServletContext().getServerInfo();
        // Any container whose server info lacks "jrun" is treated as "tomcat". The helper gets
        // this name and the session id and rewrites the body and image URLs below.
        String serverName = "jrun";
        if (serverInfo.toLowerCase().indexOf("jrun") == -1)
            serverName = "tomcat";
        URLRewritingHelper helper = new URLRewritingHelper(getRequest().getSession().getId(), serverName);

        // From here on every failure is logged and ends at Error.jsp. Recipients may be separated
        // by semicolons, which become commas, e.g. "a@x;b@y" becomes "a@x,b@y".
        try {
            //--- the MailMessage object not only contains a single body part's content,
            //--- but also holds all of the different body parts that make up a Mail message
            MailMessage mail = new MailMessage(
                    getRequest().getParameter("mailto").replace(';', ','), "", "",
                    getRequest().getParameter("subject"), workspace.getProperty("sendtofriend.mailreply"), workspace.getProperty("sendtofriend.mailhost")
            );

            // Optionally store the current session so it can be referenced from the mail
            String sessionInfoId = null;
            // A session snapshot is stored only when the workspace defines
            // "sendtofriend.sendsession" and the request carries any "sendsession" value.
            // Otherwise sessionInfoId stays null and reaches the body URL as the text "null". A
            // missing mailtext, namefrom or mailfrom field, or a missing www or webname property,
            // makes URLEncoder.encode throw.
            if (workspace.getProperty("sendtofriend.sendsession") != null && getRequest().getParameter("sendsession") != null) {
                SessionInfo sessionInfo = SessionInfoFactory.createSendToFriendSession(mapWrapper, "", "");
                sessionInfoId = sessionInfo.getSessionInfoId() + "";
            }
            //Add the mail body rendered by SendToFriendMail.jsp
            URL url = helper.rewrite(new URL(getLocalBaseURL() + "/ui/base/sendtofriend/SendToFriendMail.jsp" +
                    "?mailtext=" + URLEncoder.encode(getRequest().getParameter("mailtext"), "utf-8") +
                    "&namefrom=" + URLEncoder.encode(getRequest().getParameter("namefrom"), "utf-8") +
                    "&mailfrom=" + URLEncoder.encode(getRequest().getParameter("mailfrom"), "utf-8") +
                    "&www=" + URLEncoder.encode(workspace.getProperty("sendtofriend.www"), "utf-8") +
                    "&webname=" + URLEncoder.encode(workspace.getProperty("sendtofriend.webname"), "utf-8") +
                    "&" + "mapInstanceKey" + "=" + getRequest().getParameter("mapInstanceKey") +
                    "&sessionInfoId=" + sessionInfoId) 
                    ,null);
            
            // Reads the rendered mail JSP's output as UTF-8 text.
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "utf-8"));

            String line = null;
            StringBuffer sb = new StringBuffer();
            try {
                // Every line is re-terminated with "\n", so CRLF endings become LF and the body
                // always ends with a newline.
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
            }
            finally {
                reader.close();
            }

            // The HTML body is added before the image part.
            mail.addBodyPart(new ContentMimeBodyPart(sb.toString(), "text/html").getBodyPart());

//          Add map image
            String imageURLString = getRequest().getScheme()
                    + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() + "/" + getServlet().getServletContext().getInitParameter("servlet") + "/tools.nav.server./Map?"

                    + "mapInstanceKey" + "=" + getRequest().getParameter("mapInstanceKey");


            imageURLString = helper.rewrite(imageURLString, null);

            EmbedImageMimeBodyPart urlImageBodyPart = new EmbedImageMimeBodyPart();
            // Fixed Content-ID header value for the image part.
            urlImageBodyPart.setImageHeaderValue("23abc@pc27");
            urlImageBodyPart.setRequest(getRequest());
            urlImageBodyPart.setMapInstanceKey(getRequest().getParameter("mapInstanceKey"));
			// The image format comes from the workspace's "output.image.mime.type", falling back
			// to the global "raster.format".
			String imageFormatSelected = workspace.getProperty("output.image.mime.type");
        	if (imageFormatSelected == null)
        		imageFormatSelected = Tools.getString("raster.format");
            urlImageBodyPart.setMimeType(imageFormatSelected);
            // Rendering goes through the local address (see getMapXtremeRendererURL), not the
            // client's Host header.
            urlImageBodyPart.setMapXtremeRendererURL(getMapXtremeRendererURL());
            urlImageBodyPart.setMapWrapper(mapWrapper);
//          Gets the image ready to be added
            mail.addBodyPart(urlImageBodyPart.getBodyPart());


            // Sends only after both parts are added. The success URL, unlike the internal ones,
            // uses the client's Host header and scheme.
            mail.send();
            String urlx = getRequest().getScheme() + "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() +
                    "/ui/base/sendtofriend/Success.jsp" +
                    "?" + "mapInstanceKey" + "=" + getRequest().getParameter("mapInstanceKey");

            getResponse().sendRedirect(urlx);
        }
        catch (Exception e) {
            // The exception is logged with the workspace key and not rethrown; the user sees only
            // the Error.jsp redirect.
            log.error(new MapException(workspace.getKey(), e),e);
            //----- redirect to ui/base/sendtofriend/Error.jsp
            String url = getRequest().getScheme() +
                    "://" + getRequest().getHeader("HOST") + getRequest().getContextPath() +
                    "/ui/base/sendtofriend/Error.jsp?" + "mapInstanceKey" + "=" +
                    getRequest().getParameter("mapInstanceKey");

            getResponse().sendRedirect(url);
        }
    }

    /**
     * Finds the map instance by key within the current HTTP session via MapStore.
     */
    public MapWrapper getMapWrapper(String mapInstanceKey) throws Exception {
        return MapStore.getMapWrapper(mapInstanceKey, getRequest().getSession());
    }

    private String getMapXtremeRendererURL() {
        String servlet = "mapxtreme";
        return getLocalBaseURL() + "/" + servlet;
    }

    private String getLocalBaseURL() {
        String host = getRequest().getLocalAddr();
        if (host.indexOf(':') != -1)
            host = "[" + host + "]";
        return getRequest().getScheme() + "://" + host + ":" + getRequest().getLocalPort() + getRequest().getContextPath();
    }

}

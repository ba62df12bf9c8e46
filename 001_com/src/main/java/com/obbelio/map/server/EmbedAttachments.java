/*
 * Writes a JavaScript snippet that an external page can include to embed the attachments editor of
 * a workspace or map instance in a frame. processRequest reads the sizing, scrolling and style
 * parameters with their defaults and builds the editor page address with the locale from
 * EmbedMap.processLocale. It then prints document.writeln calls for an iframe or an ilayer,
 * passing each value through encodeAttribute. GET and POST are handled the same way.
 * getLocalizedPage separately turns the same locale string into a Locale and looks up a page file
 * under the web application's root.
 */
package com.obbelio.map.server;

import com.obbelio.applets.URLRewritingHelper;
import com.obbelio.servlets.LocaleUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Servlet génerant le code javascript HTML permettant d'acceder a la gestion des
 * attachements depuis un site externe.
 * </p>
 */
public class EmbedAttachments extends HttpServlet {

    private static final Log log = LogFactory.getLog(EmbedAttachments.class);

    /**
     * A single helper per servlet instance: init stores the container's server info in param, and
     * every request overwrites session with the caller's session id.
     */
    public URLRewritingHelper urlRewritingHelper = new URLRewritingHelper(null, null);

    public EmbedAttachments() {
    }

    /**
     * 
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException {
        // super.init must run first, because getServletContext on the next line relies on the
        // config it stores.
        super.init(config);
        urlRewritingHelper.param = getServletContext().getServerInfo();
    }


    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     * 
     * @param request
     *                servlet request
     * @param response
     *                servlet response
     * @throws ServletException
     *                 if a servlet-specific error occurs
     * @throws IOException
     *                 if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Any exception below is logged and answered with status 500.
        try {
            // on désactive le cache
            response.setHeader("Cache-Control", "no-cache");
            response.setHeader("Pragma", "no-cache");

            String workspaceKey = request.getParameter("workspaceKey");
            // Defaults when a parameter is absent: empty height, width 400 and scrolling "yes".
            String _height = "";
            String _width = "400";
            String _scroll = "yes";
            String css = "";

            if (request.getParameter("scrollbars") != null) {
                _scroll = request.getParameter("scrollbars");
            }
            if (request.getParameter("height") != null) {
                _height = request.getParameter("height");
            }
            if (request.getParameter("width") != null) {
                _width = request.getParameter("width");
            }
            if (request.getParameter("css") != null) {
                // The css value is URL-encoded and appended as a whole "&css=..." fragment, so the
                // editor address gets no css parameter when none is given.
                css = "&css=" + URLEncoder.encode(request.getParameter("css"), "utf-8");
            }
            // A missing workspaceKey is rejected with status 406 before the content type is set or
            // the writer is opened.
            if (workspaceKey == null) {
                response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, "Parameter workspaceKey can't be null.");
                return;
            }
            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();
            String baseURL = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath();

            try {
                // Resolves the Host header value only to log the resulting address; a lookup
                // failure is logged as a warning and does not stop the response.
                InetAddress addr = InetAddress.getByName(request.getHeader("HOST"));
                log.info(addr.toString());
            } catch (Exception e) {
                log.warn("", e);
            }
            String urlString = null;
            urlRewritingHelper.session = request.getSession().getId();
            String mapInstanceKey = request.getParameter("mapInstanceKey");

            // workspaceKey is still required above, but a mapInstanceKey, when present, replaces
            // it in the editor address.
            String projectKey = "workspaceKey=" + workspaceKey;
            if (mapInstanceKey != null) {
                projectKey = "mapInstanceKey=" + mapInstanceKey;
            }
            // For example, locale "fr_FR", workspaceKey "abc", no width and no height give
            // "/ui/base/pub/edit/attachments/Attachments.jsp?locale=fr_FR&workspaceKey=abc&width=400&height=".
            urlString = "/ui/base/pub/edit/attachments/Attachments.jsp?" + "locale=" + processLocale(request, response) + "&" + projectKey + "&width="
                    + URLEncoder.encode(_width, "utf-8") + "&height=" + URLEncoder.encode(_height, "utf-8") + css;

            // Without a User-Agent header the value stays "msie", so the iframe branch is chosen.
            String browserDesc = "msie";

            if (request.getHeader("User-Agent") != null)
                browserDesc = request.getHeader("User-Agent").toLowerCase();
            // Agents whose lower-cased description contains "msie" or "gecko" get an iframe with
            // scrolling and border settings. All others get an ilayer that carries only height,
            // width and source.
            if (browserDesc.indexOf("msie") != -1 || browserDesc.indexOf("gecko") != -1) {
                out.println("document.writeln('<iframe height=\"" + encodeAttribute(_height) + "\" width=\"" + encodeAttribute(_width) + "\" SCROLLING=\""
                        + encodeAttribute(_scroll) + "\" FRAMEBORDER=\"no\" src=\"" + encodeAttribute(baseURL + urlString) + "\">');");
                out.println("document.writeln('</iframe>');");
            } else {
                out.println("document.writeln('<ilayer height=\"" + encodeAttribute(_height) + "\" width=\"" + encodeAttribute(_width) + "\" src=\""
                        + encodeAttribute(baseURL + urlString) + "\">');");
                out.println("document.writeln('</ilayer>');");
            }

        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            log.error("", e);
        }
    }

    /**
     * Returns the string form of the locale chosen by SetLocaleTag for this request, through
     * EmbedMap.
     */
    private String processLocale(HttpServletRequest request, HttpServletResponse response) {
        return EmbedMap.processLocale(request, response);
    }

    /**
     * Encode une valeur d'attribut HTML ecrite dans une chaine javascript.
     */
    private static String encodeAttribute(String s) {
        // The result goes inside an HTML attribute that sits within a single-quoted JavaScript
        // string, so quotes, backslash and line terminators must not appear raw. For example, a"b
        // becomes a&quot;b and a newline becomes &#10;. Control characters below 0x20 and
        // U+2028/U+2029 are written as decimal character references, and every other character is
        // copied unchanged.
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            case '\\': sb.append("&#92;"); break;
            default:
                if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                    sb.append("&#").append((int) c).append(';');
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Remplace les apostrophes a l'interieur des chaines entre guillemets et
     * delimite les chaines par des guillemets doubles.
     * 
     * @param s
     *                texte a traiter
     * @return le texte transforme
     * @exception IOException
     *                    si la lecture echoue
     */
    private String escape(String s) throws IOException {
        StringBuffer sb = new StringBuffer(s.length());
        StringReader reader = new StringReader(s);
        int i = 0;
        char c;
        while ((c = (char) reader.read()) != -1 && i < s.length()) {
            i++;
            if (c == '\"') {
                sb.append('"');
                c = (char) reader.read();
                while (c != '\"' && i < s.length()) {
                    i++;
                    if (c == '\'') {
                        sb.append('\\');
                        sb.append('\'');
                    } else {
                        sb.append(c);
                    }
                    c = (char) reader.read();
                }
                i++;
                sb.append('"');
                continue;
            }
            if (c == '\'') {
                sb.append('"');
                c = (char) reader.read();
                while (c != '\'' && i < s.length()) {
                    i++;
                    if (c == '\"') {
                        sb.append('\\');
                        sb.append('\'');
                    } else {
                        sb.append(c);
                    }
                    c = (char) reader.read();
                }
                i++;
                sb.append('"');
                continue;
            }
            sb.append(c);
        }
        i++;
        reader.close();
        return sb.toString();
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     * 
     * @param request
     *                servlet request
     * @param response
     *                servlet response
     * @throws ServletException
     *                 if a servlet-specific error occurs
     * @throws IOException
     *                 if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST share processRequest, so query and form parameters are handled alike.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * 
     * @param request
     *                servlet request
     * @param response
     *                servlet response
     * @throws ServletException
     *                 if a servlet-specific error occurs
     * @throws IOException
     *                 if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Resolves page against the web application's real root path for the request's locale, using
     * LocaleUtil.find.
     */
    public String getLocalizedPage(String page, HttpServletRequest request, HttpServletResponse response) {
        String localStr = processLocale(request, response);
        Locale locale = null;
        // Splits the locale string on underscores; for example, "fr_FR" gives the tokens "fr" and
        // "FR".
        StringTokenizer st = new StringTokenizer(localStr, "_");
        List list = new ArrayList();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        // One token gives a language-only Locale and two give language and country. Three or more
        // give language, country and variant from the first three tokens.
        switch (list.size()) {
        case 1:
            locale = new Locale((String) list.get(0), "");
            break;
        case 2:
            locale = new Locale((String) list.get(0), (String) list.get(1));
            break;
        default:
            locale = new Locale((String) list.get(0), (String) list.get(1), (String) list.get(2));
            break;
        }
        String contextPath = getServletContext().getRealPath("/");
        return LocaleUtil.find(locale, contextPath, page);
    }
}

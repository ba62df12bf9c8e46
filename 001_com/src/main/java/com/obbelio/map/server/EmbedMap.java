package com.obbelio.map.server;

import com.obbelio.applets.URLRewritingHelper;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.Tools;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Servlet g&eacute;n&eacute;rant le code javascript HTML permettant d'acc&eacute;der &agrave; la carte depuis un site
 * externe.
 * </p>
 */
public class EmbedMap extends HttpServlet {

    public URLRewritingHelper urlRewritingHelper = new URLRewritingHelper(null, null);
 

    /** Constructeur d'instance de <code>EmbedMap</code>. */
    public EmbedMap() {
    }

    /**
     * 
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        urlRewritingHelper.param = getServletContext().getServerInfo();
    }

    /**
     * 
     * @see javax.servlet.GenericServlet#destroy()
     */
    public void destroy() {
    }

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @throws ServletException
     *             if a servlet-specific error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {

            String workspaceKey = request.getParameter("workspaceKey");
            String mapInstanceKey = request.getParameter("mapInstanceKey");

            Workspace workspace = null;

            if (workspaceKey != null) {
                workspace = ServerWorkspaceFactory.get(workspaceKey);
            } else {
                workspace = MapStore.getMapWrapper(mapInstanceKey).getWorkspace();
            }

            int mapWidth = new Integer(workspace.getProperty("map.width", Tools.getString("mapWidth"))).intValue();
            int mapHeight = new Integer(workspace.getProperty("map.height", Tools.getString("mapHeight"))).intValue();

            // si vues differentes on choisi la bonne largeur
            if (request.getParameter("width") != null) {
                mapWidth = Integer.parseInt(request.getParameter("width"));
                mapHeight = Integer.parseInt(request.getParameter("height"));
            } else if (workspace.getProperty("map.width") != null) {
                mapWidth = new Integer(workspace.getProperty("map.width")).intValue();
                mapHeight = new Integer(workspace.getProperty("map.height", String.valueOf(mapHeight))).intValue();
            }
            String url = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + "/map.do?";
            Enumeration e = request.getParameterNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                url += key + "=" + URLEncoder.encode(request.getParameter(key), "utf-8") + "&";
            }
            if (url.endsWith("&")) {
                url = url.substring(0, url.length() - 1);
            }

            response.getWriter().println(
                    "document.writeln('<IFRAME ID=\"kmsIFrame\" NAME=\"kmsIFrame\" " + "WIDTH=\""
                            + mapWidth + "\" SCROLLING=\"no\" " + "HEIGHT=\"" + mapHeight + "\" FRAMEBORDER=\"no\" " + "SRC=\"" + encodeAttribute(url) + "\"" + "></IFRAME>')");
            return;

        } catch (Exception e) {

            throw new ServletException(e);
        }
    }

    public static String processLocale(HttpServletRequest request, HttpServletResponse response) {
    	return SetLocaleTag.processLocale(request)+"";
    }

    /**
     * Encode une valeur d'attribut HTML ecrite dans une chaine javascript.
     */
    private static String encodeAttribute(String s) {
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
     *            texte a traiter
     * @return le texte transforme
     * @exception IOException
     *                si la lecture echoue
     */
    public static String escape(String s) throws IOException {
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
                        sb.append('\"');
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
     *            servlet request
     * @param response
     *            servlet response
     * @throws ServletException
     *             if a servlet-specific error occurs
     * @throws IOException
     *             if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @throws ServletException
     *             if a servlet-specific error occurs
     * @throws IOException
     *             if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     */
    public String getServletInfo() {
        return "Short description";
    }
}

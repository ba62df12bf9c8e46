/*
 * Routes a geobase table request to an editor or an add page by building a redirect URL. With no
 * type parameter, the file named by root and the first params value is edited. SSD files go
 * straight to edit.ssd. Other files must be table nodes that the session principal owns, and the
 * MapInfo table type then picks the ODBC or WMS editor. Any other type value goes to the
 * add.<type> forward. Every outcome is a client redirect, and failures return to the
 * EditTable.fail page with an error code appended.
 */
package com.obbelio.map.geobase.struts;

import com.obbelio.acl.PermissionImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.geobase.node.TableNode;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.parser.wor.MapInfoTableUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 * Separate the add request from the edit table forwards. Since we can edit ODBC, WMS, it may be
 * better to put it here.
 *
 */
public class EditTableDispatcher extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws IOException, ServletException {

        String type = request.getParameter("type");

        String root = request.getParameter("root");
        String folder = request.getParameter("folder");

        String path = "";


        // A missing or empty type means edit, and any non-empty value is taken as the name of an
        // add page.
        if ((type == null) || ("".equals(type))) { //edit a table

            String[] params = request.getParameterValues("params");
            String failPage = "";

            // This query string is shared by every edit redirect; folder and root are URL-encoded,
            // and params[0] is appended as given.
            String parameters = "?folder=" + URLEncoder.encode(folder, "utf-8") + "&root=" +
                URLEncoder.encode(root, "utf-8") + "&params=" + params[0];
            try {
                File file = new File(RootReference.getAbsolutePath(root, params[0]));
                String sFile = file.getName();
                // The suffix check ignores case and includes no dot, so any name ending in ssd
                // matches.
                if (sFile.toUpperCase().endsWith("SSD")) { //SSD forward

                    path = mapping.findForward("edit.ssd").getPath();
                    path += parameters + "&uiAction=edit";


                } else { //tab file, odbc, wms table


                    Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");

                    //safety control, if something is wrong, redirect to the originating page in the
                    // edit mode, with a fail=message
                    String page = mapping.findForward("/ui/base/author/geobase/EditTable.fail").getPath();

                    // The fail URL is absolute, built from the scheme, the Host header and the
                    // context path, because each result here is a redirect.
                    failPage = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() +
                        page + parameters;

                    // The checks run in order: node type, then owner permission, then table type.
                    // The first one that fails ends the request.
                    if (!(new NodeFactory().getNode(file.getCanonicalPath()) instanceof TableNode)) {
                        return (new ActionForward(failPage + "&error=not.table", true));
                    }

                    //authorization verification
                    if (!SharedTable.checkPermission(file.getCanonicalPath(),
                                                     (Principal) request.getSession().getAttribute(
                                                         "user.principal"),
                                                     new PermissionImpl("owner"))) {
                        // The caller needs the owner permission on the canonical path, checked
                        // against the principal stored in the session.
                        return (new ActionForward(failPage + "&error=not.authorized", true));
                    }

                    file = new File(MapInfoTableUtils.verifyPathExtension(file.getCanonicalPath()));
                    MapInfoTable miTable = new MapInfoTable();
                    miTable.open(file);

                    // A table with no recorded type cannot be routed and is reported as
                    // edit.table.type, the same as any type other than odbc or wms.
                    if (miTable.getType() == null) {
                        path = failPage + "&error=edit.table.type";
                    } else if (miTable.getType().equalsIgnoreCase("odbc")) { //odbc forward

                        Collection supportedTables = getSupportedJDBCTableCollection();
                        // An ODBC table is editable only when the loader recorded in its metadata
                        // equals one of the configured loader names.
                        Object o = miTable.getMetadata().get("\\KOREM\\JDBC\\Loader");

                        if (!supportedTables.contains(o)) {
                            path=failPage+"&error=edit.table.type";
                        } else { //edit odbc table is OK
                            path = mapping.findForward("edit.odbc").getPath();
                            path+=parameters;
                        }

                    } else if (miTable.getType().equalsIgnoreCase("wms")) {
                        path = mapping.findForward("edit.wms").getPath();
                        path+=parameters;
                    }

                    else {
                        path=failPage+"&error=edit.table.type";
                    }

                }
            } catch (Exception e) {
                getServlet().log("Unable to forward the edit table request", e);
                // failPage is still empty if the exception came before it was built, for example
                // while resolving the file or in the SSD branch, so it is rebuilt here the same
                // way.
                if ("".equals(failPage)) {
                    failPage = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() +
                        mapping.findForward("/ui/base/author/geobase/EditTable.fail").getPath() + parameters;
                }
                path = failPage + "&error=fail";
            }

                //--------------------------------------ADD--------------------------------------------------
        } else { //this is an add forward

            String attributeName = request.getParameter("attributeName");
            String locale=request.getParameter("locale");
            String noBack=request.getParameter("noBack");

            // The type value names the forward directly, so type=wms looks up add.wms.
            // attributeName, locale and noBack pass through unencoded.
            String forwardName = "add." + type;

            path=mapping.findForward(forwardName).getPath();
            path+="?attributeName="+attributeName+"&locale="+locale+"&noBack="+noBack+"&folder="+
                URLEncoder.encode(folder, "utf-8")+"&root="+URLEncoder.encode(root, "utf-8")+"&uiAction=new";

        }

        return new ActionForward(path, true);
    }

    /**
     * Splits the comma-separated loaders entry of the SupportedTabLoader bundle into a fixed-size
     * list: loaders=a,b gives [a, b], and StringTokenizer skips empty tokens such as the one in
     * a,,b. A missing bundle or key throws, and execute reports that as error=fail.
     */
    private Collection getSupportedJDBCTableCollection() {

        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.geobase.struts.SupportedTabLoader");

        StringTokenizer st = new StringTokenizer(rb.getString("loaders"), ",");

        int count = st.countTokens();

        String[] loaders = new String[count];

        for (int i = 0; i < count; i++) {
            loaders[i] = st.nextToken();
        }

        return Arrays.asList(loaders);
    }
}

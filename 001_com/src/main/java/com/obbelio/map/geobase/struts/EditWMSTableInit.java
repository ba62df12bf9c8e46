package com.obbelio.map.geobase.struts;

import com.obbelio.acl.PermissionImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.WMSTableServer;
import com.obbelio.map.wms.in.struts.WMSTableForm;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;

/**
 *
 * Initialize the edit of a WMS table
 *
 */
public class EditWMSTableInit extends Action {

    private static final Log log = LogFactory.getLog(EditWMSTableInit.class);

    /**
     * This is the main action called from the Struts framework.
     *
     * @param mapping The ActionMapping used to select this instance.
     * @param form The optional ActionForm bean for this request if defined in struts-config.
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are creating.
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                                 HttpServletResponse response) throws IOException, ServletException {

        String path = mapping.findForward("/success").getPath();

        Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");

        String root = request.getParameter("root");
        String folder = request.getParameter("folder");


        String[] params = request.getParameterValues("params");

        String parameters = "?folder=" + URLEncoder.encode(folder, "utf-8") + "&root=" +
            URLEncoder.encode(root, "utf-8") + "&params=" + params[0];
        try {

            // remove the old capabilities and WMS form from the session
            request.getSession().removeAttribute("dom_capabilities");
            request.getSession().removeAttribute("addWMSTable");


            File file = new File(RootReference.getAbsolutePath(root, params[0]));

            // authorization verification, as EditTableDispatcher does before it forwards here
            if (!SharedTable.checkPermission(file.getCanonicalPath(),
                                             (Principal) request.getSession().getAttribute("user.principal"),
                                             new PermissionImpl("owner"))) {
                return (new ActionForward(request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() +
                    mapping.findForward("/ui/base/author/geobase/EditTable.fail").getPath() + parameters + "&error=not.authorized", true));
            }

            WMSTableServer table = (WMSTableServer) new ServerTableFactory(file.getParentFile()).createTable(file);

            WMSTableForm wmsForm = new WMSTableForm();
            wmsForm.setTable(table);
            wmsForm.setLocale(locale);

            wmsForm.setEditable(true);


            Document capabilities = wmsForm.getCapabilities();

            request.getSession().setAttribute("dom_capabilities", capabilities);
           request.getSession().setAttribute("addWMSTable", wmsForm);

        } catch (Exception e) {
            String page = mapping.findForward("/ui/base/author/geobase/EditTable.fail").getPath();

            String failPage = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() +
                page + parameters;
            log.error(e);

            return (new ActionForward(failPage + "&error=fail", true));

        }

        String loc = locale.getLanguage();
        path += parameters + "&locale=" + loc;

        return new ActionForward(path, true);

    }

}

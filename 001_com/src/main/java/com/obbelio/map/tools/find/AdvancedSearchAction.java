/*
 * Runs the advanced search submitted through an AdvancedSearchElement form and redirects to the
 * result page. Each selected "layer:field" entry adds its layer id to the layers to search and the
 * full entry to the output fields. The record window runs from firstFeatureIndex to
 * firstFeatureIndex plus the bundle's "result.number". After AdvancedSearchCommand runs, the
 * rendition style, search option, form and result document go into the session, where the result
 * page reads them. An UnauthorizedException is rethrown as a ServletException.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.om.MapBasicStyleFactoy;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.ResourceBundle;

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
 * Do a advanced Search on the selected layer IDs and fields of the form.
 * <p>
 * request parameter:
 * firstFeatureIndex
 * <p>
 * session parameter:
 * searchOption, optionType, advancedSearch, xmlSearchResult
 */
public class AdvancedSearchAction extends Action {
    private static final Log log = LogFactory.getLog(AdvancedSearchAction.class);

    public static int perPage = 10;


    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        try {
            AdvancedSearchElement ase = (AdvancedSearchElement) form;
            request.getParameter("mapInstanceKey");
            request.getParameterNames();

            String searchMode = ase.getSearchMode();
            MapWrapper mapWrapper = MapStore.getMapWrapper(ase.getMapInstanceKey(), request.getSession());

            // get the informations from the form
            String[] fieldSelect = ase.getFieldsNameSelect();
            HashSet hLayerIDSelect = new HashSet(); // selected layer to search
            HashSet hFieldSelect = new HashSet(); // output string info

            // For example, "roads:NAME" adds "roads" to the layer set and "roads:NAME" to the
            // field set, and because both are sets, repeated entries collapse.
            for (int c = 0; c < fieldSelect.length; c++) {
                String[] a = fieldSelect[c].split(":");
                hLayerIDSelect.add(a[0]);
                hFieldSelect.add(fieldSelect[c]);
            }

            // A missing or empty firstFeatureIndex means the first page, so index "0" is used.
            String page = request.getParameter("firstFeatureIndex") == null
                    || "".equalsIgnoreCase(request.getParameter("firstFeatureIndex"))
                    ? "0"
                    : request.getParameter("firstFeatureIndex");


            // get the find properties for the number of output
            ResourceBundle rb =
                    ResourceBundle.getBundle("com.obbelio.map.tools.find.find");

            // create the advance search command
            AdvancedSearchCommand gsc = new AdvancedSearchCommand();
            gsc.setLayerIDSelect(hLayerIDSelect);
            gsc.setFieldsName(hFieldSelect);
            gsc.setText(ase.getSearchValue());
            gsc.setMode(searchMode);
            gsc.setMapWrapper(mapWrapper);

            // The value comes from the "find" bundle rather than the static field, and a
            // non-numeric value throws NumberFormatException, which is not caught here.
            int perPage = (new Integer(rb.getString("result.number"))).intValue();
            // For example, result.number 10 and page "20" give a begin of 20 and an end record of
            // 30.
            int endRecord = perPage + (new Integer(page)).intValue();
            gsc.setEndRecord(endRecord);
            gsc.setBegin(new Integer(page));

            // A failed search is logged and reported as a servlet error, so no redirect to the
            // result page goes out.
            try {
                gsc.doSearch();
            } catch (Exception ex) {
                log.error("", ex);
                throw new ServletException(ex);
            }

            // The start index and the found count travel in the query string, while the result XML
            // itself goes through the session.
            String path = mapping.findForward("default").getPath() + "?mapInstanceKey=" +
                    ase.getMapInstanceKey() +
                    "&firstFeatureIndex=" + page +
                    "&howManyFeature=" + gsc.getHowManyFeature() +
                    "&xslFile=FindResult.xsl&xslToolTips=FindResultToolTips.xsl";
            path += "&type=advancedSearch";


            // The "AdvancedSearchElementOption" attribute must already be in the session, because
            // its rendition is read next and a missing attribute fails there.
            SearchElement sss = (SearchElement) request.getSession().getAttribute(
                    "AdvancedSearchElementOption");
            SearchElement sss2 = (SearchElement) request.getSession().getAttribute(
                    "searchOption");

            // The rendition is URL-decoded as UTF-8 and parsed into a style, which is stored under
            // a key for this map instance, such as "find_<key>_symbole".
            request.getSession().
                    setAttribute("find_" + ase.getMapInstanceKey() + "_symbole",
                            MapBasicStyleFactoy.parse(URLDecoder.decode(sss.getRendition(), "utf-8")));
            // This replaces any earlier "searchOption" with the advanced-search option, and
            // optionType records which kind it is.
            request.getSession().setAttribute("searchOption", sss);
            request.getSession().setAttribute("optionType", "AdvancedSearchElementOption");
            request.getSession().setAttribute("advancedSearch", ase);
            request.getSession().setAttribute("xmlSearchResult", gsc.getDocument());

            // The redirect flag makes the client issue a new request, which is why the results
            // must be kept in the session rather than in request attributes.
            return new ActionForward(path, true);

        } catch (UnauthorizedException e) {
            throw new ServletException(e);
        }
    }


}

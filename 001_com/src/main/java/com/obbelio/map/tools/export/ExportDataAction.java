/*
 * Streams a map layer's features to the browser as a downloadable export file. Request parameters
 * are sorted into feature-set properties and export properties. GetFeatureSetCommand builds the
 * feature set, and ExportCommand writes it as UTF-16LE text. When no selection exists, a Struts
 * error message is saved. The writer and the feature set are released in the finally block, and a
 * forward is chosen only when an export path is given and nothing was streamed.
 */
package com.obbelio.map.tools.export;

import com.obbelio.map.log.Constants;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.FeatureSet;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.encoding.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class ExportDataAction extends Action implements Constants {

    private static final Log log = LogFactory.getLog(ExportDataAction.class);


    public ExportDataAction() {
    }


    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) throws ServletException {

        // Each parameter lands in at most one map: the else-if keeps "fsProperty_" names out of
        // the export properties.
        Enumeration paramNames = request.getParameterNames();

        Map featureSetProperties = new Properties();
        Map exportProperties = new Properties();

        FeatureSet fs = null;

        PrintWriter writer = null;

        ActionErrors errors = new ActionErrors();

        while (paramNames.hasMoreElements()) {
            String paramName = (String)paramNames.nextElement();

            if (paramName.startsWith("fsProperty_")) {
                featureSetProperties.put(paramName, request.getParameter(paramName));
            } else if (paramName.startsWith(ExportCommand.PROPERTY_FILENAME.substring(0, ExportCommand.PROPERTY_FILENAME.indexOf("_") + 1))) {
                exportProperties.put(paramName, request.getParameter(paramName));
            }
        }

        try {
            MapWrapper mw = MapStore.getMapWrapper(request.getParameter("mapInstanceKey"), request.getSession());

            GetFeatureSetCommand fscmd = GetFeatureSetCommandFactory.create(featureSetProperties);
            fscmd.setMapWrapper(mw);
            fscmd.setLayerID(request.getParameter("layerID"));

            fs = fscmd.getFeatureSet();

                ExportCommand expCmd = ExportCommandFactory.create(exportProperties);
                expCmd.setFeatureSet(fs);

                // The charset set here matches the OutputStreamWriter below, so the declared and
                // actual encodings agree.
                response.setCharacterEncoding("UTF-16LE");
                response.setContentType(expCmd.getMIMEType());

                String userAgent = request.getHeader("User-Agent");
                String encodedFileName = null;
                // RFC 2047 encoded-word for most browsers, URL encoding for IE and Opera
                if (userAgent == null || (!userAgent.contains("MSIE") && !userAgent.contains("Opera"))) {
                    // Builds an encoded-word from the Base64 of the name's UTF-8 bytes, so
                    // non-ASCII names survive the header.
                    encodedFileName = "=?" + "UTF-8" + "?B?" + new String( Base64.encode(expCmd.getFileName().getBytes("UTF-8")).getBytes(), "UTF-8" ) + "?=";
                } else {
                    // Spaces become underscores first because URLEncoder would otherwise turn them
                    // into '+'.
                    encodedFileName = URLEncoder.encode(expCmd.getFileName().replaceAll("[ ]", "_"), "UTF-8");
                }
                response.setHeader("Content-Disposition","attachment; filename=\"" + encodedFileName + "\"");
                response.setHeader("Pragma","cache");
                response.setHeader("Cache-control","cache");

                writer = new PrintWriter( new OutputStreamWriter(response.getOutputStream(),"UTF-16LE") );

                // A byte order mark is written first so readers of the file can detect UTF-16LE.
                writer.write('\ufeff');
                expCmd.export(writer);

                // Returning null tells Struts the response is already written; the finally block
                // still runs after this return and closes the writer, which flushes the export.
                return null;
            
        } catch (NoSelectionFoundException nsfe) {
            errors.add("noSelectionFound", new ActionMessage("error.com.obbelio.map.tools.export.ExportDataAction.noSelectionFound"));
            saveErrors(request, errors);
        } catch (Exception e) {
            // Other failures are only logged, so execution falls through to the forward selection
            // below.
            log.error("", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
            // Disposal errors are caught separately so they cannot replace the original outcome or
            // stop the forward being chosen.
            try {
                if (fs != null) {
                    fs.dispose();
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
        
        // Without an "exportPath" parameter the action returns null, leaving the response as it
        // is.
        ActionForward actionForward = null;
        if (request.getParameter("exportPath") != null) {
            String path = mapping.findForward(request.getParameter("exportPath")).getPath();
            actionForward = new ActionForward(path, false);
        }

        return actionForward;
    }

}

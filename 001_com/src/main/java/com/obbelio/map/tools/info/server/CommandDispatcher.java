/*
 * Handles server-side commands for the info tool. It resolves the map for a request from the
 * session-scoped MapStore by its instance key. processSearchInfoAtCommand reads the click and the
 * map's current bounds and device size, then redirects the browser to Info.jsp with these values
 * in the query string. getLocalizedPage finds a page for the locale stored in the session.
 */
package com.obbelio.map.tools.info.server;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.servlets.LocaleUtil;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommandDispatcher extends AbstractCommandDispatcher implements
        ServerProtocolString {

    private static final Log log = LogFactory.getLog(CommandDispatcher.class);

    private boolean debug = false;

    /**
     * Every failure, including Errors, propagates to the caller; checked exceptions are wrapped
     * in a RuntimeException.
     */
    public void execute() {
        try {
            // Checked exceptions, ServletException among them, are wrapped in a RuntimeException,
            // while RuntimeException and Error pass through unchanged.
            super.execute();
        } catch (ServletException e) {
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Always reports ready, so execution never waits on any setup.
     */
    public boolean isReadyToCallExecute() {
        return true;
    }

    public void reset() {
    }

    public MapWrapper getMapWrapper(String mapInstanceKey)
            throws Exception {
        // The lookup is scoped to the current session, so a key only finds maps kept for that
        // session.
        return MapStore.getMapWrapper(mapInstanceKey, getRequest().getSession());
    }

    public String getLocalizedPage(String page) {
        // The locale comes from the preferredLocale session attribute and may be null if it was
        // never set; the search for the page starts at the real filesystem path of the web
        // application root.
        Locale locale = (Locale) getRequest().getSession().getAttribute(
                "preferredLocale");
        String contextPath = getServlet().getServletContext().getRealPath("/");
        return LocaleUtil.find(locale, contextPath, page);

    }

    public void processSearchInfoAtCommand() throws Exception {
        HttpServletRequest req = getRequest();

        // x and y are pixel positions on the map image and are passed on as text without being
        // parsed.
        String x = req.getParameter("x");
        String y = req.getParameter("y");
        String mapInstanceKey = req
                .getParameter("mapInstanceKey");

        MapWrapper mapWrapper = getMapWrapper(mapInstanceKey);
        MapJ mapJ = mapWrapper.getMapJ();
        // Switches the numeric coordinate system to the display one and writes the bounds back, so
        // the bbox below is read after that switch.
        mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
        mapJ.setBounds(mapJ.getBounds());

        DoubleRect bbox = mapJ.getBounds();
        DoubleRect widthHeight = mapJ.getDeviceBounds();

        StringBuffer sb = new StringBuffer();

        sb.append("?mouseX=" + x);
        sb.append("&mouseY=" + y);
        sb.append("&mapInstanceKey=" + mapInstanceKey);
        sb.append("&xmin=" + bbox.xmin);
        sb.append("&ymin=" + bbox.ymin);
        sb.append("&xmax=" + bbox.xmax);
        sb.append("&ymax=" + bbox.ymax);
        sb.append("&width=" + widthHeight.width());
        sb.append("&height=" + widthHeight.height());

        String url = req.getScheme() + "://" + req.getHeader("HOST")
                + req.getContextPath()
                + "/ui/base/info/Info.jsp" + sb.toString();

        log.debug("SearchInfoAt.url=" + url);

        // The browser itself must then request the page, so the command returns nothing.
        getResponse().sendRedirect(url);

    }

}

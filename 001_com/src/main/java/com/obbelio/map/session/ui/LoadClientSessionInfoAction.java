/*
 * Serves a client request to open a saved map session in place of its current map. It first
 * decides whether the caller may view the session, then answers with either a script alert or a
 * JSON description of the new map. When access is allowed, it builds a new map wrapper from the
 * session and registers it under a new key. It then moves the old key's session state over to that
 * key and copies the old map's viewport and coordinate system. Finally it writes the key, any
 * tiled basemap settings and the map bounds.
 */
package com.obbelio.map.session.ui;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.jsptags.GetCookieTag;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.BaseLayerFactory;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.MapInstanceKey;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.map.session.SessionInfoType;
import com.obbelio.map.util.GoogleUtils;
import com.obbelio.map.ws.entity.State;
import com.obbelio.util.StringUtil;
import com.zalberio.unit.LinearUnit;

import java.security.Principal;
import java.security.acl.Acl;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoadClientSessionInfoAction extends Action {

    private static final Log log = LogFactory.getLog(LoadClientSessionInfoAction.class);

    /**
     * Checks whether the caller may view the session info: a local session through the cookie, any other
     * through the session ACL. If so, loads it into a new map and writes the map description as JSON.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        MapInstanceKey key;
        String oldMapInstanceKey = request.getParameter("mapInstanceKey");
        MapWrapper mapWrapper = MapStore.getMapWrapper(oldMapInstanceKey, request.getSession());
        String sessionId = request.getParameter("sessionId");
        StringBuffer script = new StringBuffer();

        String baseHREF = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + "/";
        // Starts as allowed, but each branch below sets it before it is read.
        boolean sessionView = true;
        HttpSession session = request.getSession();

        // An anonymous principal is stored in the HTTP session on first use, so the ACL check
        // below always gets a non-null caller.
        Principal caller = (Principal) session.getAttribute("user.principal");
        if (caller == null) {
            caller = PrincipalImpl.ANONYMOUS;
            session.setAttribute("user.principal", caller);
        }

        try {

            SessionInfo sessionInfo = SessionInfoFactory.getSessionInfo(sessionId);
            if (sessionInfo != null && sessionInfo.getSessionInfoType().equals(SessionInfoType.LOCAL)) {
                Cookie cookie = GetCookieTag.getCookie(request, "SessionInfoObbelio");
                String value = cookie == null ? "" : StringUtil.decode(cookie.getValue());
                // The cookie holds a comma-separated list of local session ids, and wrapping both
                // sides in commas matches whole ids only. For example, cookie "12,34" with
                // sessionId "3" searches ",12,34," for ",3," and finds nothing, so viewing is
                // refused.
                if (("," + value + ",").indexOf("," + sessionId + ",") != -1) {
                    sessionView = true;
                } else {
                    sessionView = false;
                }
            } else {
                // Sessions that are not local, and ids for which the factory returned no session,
                // are checked against the session ACL table by id.
                Acl sessionAcl = AclFactory.get(StatsDataSource.getDataSource(), "pnsSessionInfoAcl", "sessionInfoId",
                    sessionId);
                sessionView = sessionAcl.checkPermission(caller, Permissions.VIEW);
            }
            if (!sessionView) {
                ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.session.LocalStrings", 
                    (Locale) session.getAttribute("preferredLocale"));
                // The refusal is written as a JavaScript alert in the user's preferred locale, not
                // as JSON.
                script.append("alert('" + rb.getString("showSessionInfo.error.noRights") + "');");
                response.getOutputStream().println(script.toString());
            } else {
                Locale locale = SetLocaleTag.processLocale(request);
                MapWrapper newMapWrapper = sessionInfo.createMapWrapper(locale);
                // Copies the client's current device bounds so the new map renders at the same
                // pixel size.
                newMapWrapper.getMapJ().setDeviceBounds(mapWrapper.getMapJ().getDeviceBounds());
                key = MapStore.createMapWrapper(newMapWrapper, request.getSession());
                request.setAttribute("mapInstanceKey", key);
                // The new wrapper is registered before the old key is released.
                MapStore.releaseMapWrapper(oldMapInstanceKey, request.getSession());

                // change all state that has the old key to the new one

                Enumeration e = request.getSession().getAttributeNames();
                while (e.hasMoreElements()) {
                    Object value = request.getSession().getAttribute((String) e.nextElement());
                    // Only State objects whose key equals the request's old mapInstanceKey are
                    // rewritten, so state tied to other maps keeps its key.
                    if (value instanceof State
                            && ((State) value).getAttribute("mapInstanceKey") != null
                            && ((State) value).getAttribute("mapInstanceKey").equals(request.getParameter("mapInstanceKey"))) {

                        ((State) value).setAttribute("mapInstanceKey", key.toString());
                    }
                }

                // keep the coordinate system of the previous map
                newMapWrapper.getMapJ().setDisplayCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
                newMapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());

                //Add tiled basemap info
                String json = "{";
                json += "\"mapInstanceKey\": \"" + key + "\"";

                BaseLayer baseLayer = BaseLayerFactory.getActiveBaseLayer(newMapWrapper.getWorkspace());
                if (baseLayer != null
                        && baseLayer.getBaseLayerType().equals(BaseLayer.BASE_LAYER_TYPE_TILED)
                        && baseLayer.isStillValid()) {
                    // Distance units are set to meters before the zoom is read, so the value given
                    // to getClosestZoom is in meters, together with the old map's device width in
                    // pixels.
                    newMapWrapper.getMapJ().setDistanceUnits(LinearUnit.meter);
                    double newZoom = GoogleUtils.getClosestZoom(newMapWrapper.getMapJ().getZoom(), mapWrapper.getMapJ().getDeviceBounds().width());
                    newMapWrapper.getMapJ().setZoom(newZoom);

                    json += ", \"basemap\": \"" + baseLayer.getTiledLayerType() + "\"";
                    json += ", \"maptype\": \"" + baseLayer.getDefault() + "\"";

                    // Transparency falls back to "50" when the workspace does not define the
                    // property.
                    json += ", \"transparency\": \""
                            + newMapWrapper.getWorkspace().getProperty("display.layer.transparency", "50") + "\"";
                }
                //Get map bounds
                json += ", \"xmin\": " + newMapWrapper.getMapJ().getBounds().xmin;
                json += ", \"ymin\": " + newMapWrapper.getMapJ().getBounds().ymin;
                json += ", \"xmax\": " + newMapWrapper.getMapJ().getBounds().xmax;
                json += ", \"ymax\": " + newMapWrapper.getMapJ().getBounds().ymax;
                // A tiled result looks like {"mapInstanceKey": "k", "basemap": "…", "maptype":
                // "…", "transparency": "50", "xmin": …, "ymin": …, "xmax": …, "ymax": …}.
                json += "}";
                response.setContentType("application/json");
                response.getOutputStream().println(json);
            }
        } catch (Exception e) {
            // Logs the failure and rethrows it so the framework still handles the exception.
            log.error("", e);
            throw e;
        }

        // Returns no forward because the response body has already been written.
        return null;
    }

    protected String getResponseContentType(HttpServletRequest request) {
        return "application/json; charset=UTF-8";
    }
}

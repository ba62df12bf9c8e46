/*
 * Handles the unselect request by dropping the map's selection theme and clearing its selection,
 * then forwarding to the refreshed map image.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.AbstractToolAction;
import com.obbelio.map.tools.browse.server.AddSelection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;

public class UnselectAllToolAction extends AbstractToolAction {

    private final static Log log = LogFactory.getLog(UnselectAllToolAction.class);

    public UnselectAllToolAction() {
        super();
    }

    public String getParameterKey() {
        return "unselect";
    }

    public ActionForward execute(MapParam mapParam, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        try
        {
            String mapKey = mapParam.mapInstanceKey;

            MapWrapper mapWrapper = mapParam.mapWrapper;
            // Holding the wrapper's lock keeps the theme removal and the selection reset together,
            // so other code synchronized on the same wrapper never runs between the two steps.
            synchronized (mapWrapper) {
                new AddSelection().removeOldSelectionTheme(mapWrapper);
                mapWrapper.selectionChanged(null);
            }


            return getMapImageForward(mapParam);
        }
        catch (Exception e)
        {
            // Logged here and rethrown, so the caller still receives the failure.
            log.error(e);
            throw e;
        }
    }
}

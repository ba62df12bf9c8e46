/*
 * Renders the client-side control for the tool. It gives the control's name and builds its init
 * object text from the tool info, plus the workspace's display distance unit. A projection name is
 * added only when the display XY unit is not metres.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.AbstractMapTool;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZoomAndCenterToolTag extends AbstractMapTool
{
    private static final Log log = LogFactory.getLog(ZoomAndCenterToolTag.class);

    public String getOLControlName()
    {
        return "Obbelio.Control.OptionZoomAndCenter";
    }

    public String getOLControlInitObject()
    {
        MapWrapper mapWrapper = this.getMapWrapper();
        String displayDistanceUnit = mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit();
        LinearUnit distanceUnit = UnitFactory.createLinearUnit(displayDistanceUnit);
        MapJ mapJ = mapWrapper.getMapJ();
        mapJ.setDistanceUnits(distanceUnit);
        // The three tool-info values are quoted with JSONUtils.quote. srs and units are instead
        // wrapped in single quotes directly.
        String sReturn = "{ displayClass: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))+","+
                            "id: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))+","+
                            "title: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()));
        if ( !mapWrapper.getWorkspace().getGeoset().getDisplayXYUnit().equalsIgnoreCase("m") )
        {
            // Sets the shared MapJ's numeric system to long/lat so getSrsName reports that system.
            // Nothing here switches it back.
            mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
            sReturn+=",srs:'"+mapJ.getNumericCoordSys().getSrsName()+"'";
        }
        sReturn+=",units:'"+displayDistanceUnit+"'";
        sReturn += " }";
        return sReturn;
    }
}

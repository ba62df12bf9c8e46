/*
 * Draws a scale bar over a finished map render, and only when the map wrapper carries the "runtime
 * classic navigator" attribute. It hooks into render events: begin and update do nothing, and end
 * paints the bar onto the renderer's Graphics2D. setMapWrapper must be called before end, because
 * end reads the wrapper on every path, including the error path.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.navigator.ScaleBar;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.MapWrapperRenderListener;
import com.obbelio.util.StringUtil;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.RenderEvent;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.Graphics2D;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScaleBarRenderListener
implements MapWrapperRenderListener
{
	private static Log log = LogFactory.getLog(ScaleBarRenderListener.class);

	MapWrapper mapWrapper;
	ScaleBar scaleBar = new ScaleBar();

	public void begin(RenderEvent renderEvent)
	{
	}    
	


	public void end(RenderEvent renderEvent)
	{
		try
		{
			if( mapWrapper.getAttribute("runtime classic navigator") != null )
			{
				// The event source must be a LocalRenderer; any other renderer type fails the cast
				// and ends up in the catch block.
				LocalRenderer renderer = (LocalRenderer) renderEvent.getSource();
				Graphics2D g = (Graphics2D) renderer.getGraphics();

				MapJ mapJ = mapWrapper.getMapJ();
				
				DoubleRect r = mapJ.getDeviceBounds();
				
				Dimension d = new Dimension((int)r.width(),(int)r.height());
	
				
				double zoom = mapJ.getZoom();
				
				String unitAbbr = mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit();
				LinearUnit displayUnits = UnitFactory.createLinearUnit(unitAbbr);
			  // Converts the zoom from the map's distance units into the geoset's display unit, so
			  // the bar's value and its abbreviation agree.
			  zoom = displayUnits.convert(zoom, mapJ.getDistanceUnits());
	
				scaleBar.setZoom(d, zoom, displayUnits.getAbbreviation());
				scaleBar.paint(g,d, zoom, displayUnits.getAbbreviation());
			}
		}
		catch(Exception e)
		{
      // The failure is logged wrapped in a MapException that carries the decoded workspace key; it
      // is never rethrown.
      String key = StringUtil.decode( mapWrapper.getWorkspace().getKey() ) ;
			log.error("",new MapException(key,e));
		}
	}
	
	public int getNotificationRate()
	{
		return 10000000;
	}
	public void update(RenderEvent renderEvent)
	{
	}

	public void setMapWrapper(MapWrapper mapWrapper)
	{
		this.mapWrapper = mapWrapper;
	}

}

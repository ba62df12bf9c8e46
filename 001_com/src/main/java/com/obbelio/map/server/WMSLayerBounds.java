/*
 * Computes a WMS layer's extent in the table's coordinate system by merging every bounding box
 * that the table lists. getBounds finds the table layer by the MapJ layer name, gets the WMS table
 * by that layer's name and delegates. Each box is transformed from its own SRS into the table's
 * system before it is merged.
 */
package com.obbelio.map.server;

import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.WMSTableServer;
import com.obbelio.map.util.CoordSysFactory;
import com.obbelio.map.wms.in.BoundingBox;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.util.DoubleRect;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WMSLayerBounds extends LayerBoundsImpl
{
	private static final Log log = LogFactory.getLog(WMSLayerBounds.class);
	
	public WMSLayerBounds()
	{
	}
	
	public DoubleRect getBounds() throws Exception
	{
		DoubleRect bounds = new DoubleRect();
		bounds.initBounds();
		
		TableLayer table = (TableLayer)workspace.getGeoset().findLayerByID(layer.getName());
		WMSTableServer wmsTable = (WMSTableServer)workspace.getTable(table.getName()); 
		bounds = buildBoundingBox(wmsTable);
		
		return bounds;
	}
	
	private DoubleRect buildBoundingBox(WMSTableServer table) throws Exception
	{
		DoubleRect bounds = new DoubleRect();
		bounds.initBounds();
		// The target coordinate system comes from the table's SRS, converted to a MapBasic string.
		String mapBasicString = CoordSysFactory.srsToMapBasicString(table.getCoordSys());
		CoordSys mapJCS = CoordSys.createFromMapBasic(mapBasicString);
		List BBox = table.getBoundingBox();
		
		// A box whose SRS cannot be converted or transformed is logged and skipped; if every box
		// fails, the bounds stay as initialised.
		for (int i = 0; i < BBox.size(); i++)
		{
		try
			{
			BoundingBox box = (BoundingBox)BBox.get(i);
			DoubleRect dr = new DoubleRect(box.getMinx(),box.getMiny(),box.getMaxx(),box.getMaxy());
			mapBasicString = CoordSysFactory.srsToMapBasicString(box.getSrs());
			CoordSys boxCS = CoordSys.createFromMapBasic(mapBasicString);

			CoordTransform ct = new CoordTransform(boxCS, mapJCS);
			ct.forward(dr);
			
				bounds.merge(dr);
			}
		catch (Exception e)
			{
			log.error("", e);
			}		
		}

		// The lat/lon boxes are merged in as well, each transformed from its own SRS.
		BBox = table.getLatLonBoundingBox();
		for (int i = 0; i < BBox.size(); i++)
		{
		try
			{
			BoundingBox box = (BoundingBox)BBox.get(i);
			DoubleRect dr = new DoubleRect(box.getMinx(),box.getMiny(),box.getMaxx(),box.getMaxy());
			mapBasicString = CoordSysFactory.srsToMapBasicString(box.getSrs());
			CoordSys boxCS = CoordSys.createFromMapBasic(mapBasicString);

			CoordTransform ct = new CoordTransform(boxCS, mapJCS);
			ct.forward(dr);
			
				bounds.merge(dr);
			}
		catch (Exception e)
			{
			log.error("", e);
			}		
		}
		return bounds;
	}
}

/*
 * Helpers for the legend actions. Two methods render legends to GIF bytes, and two decide whether
 * a layer's legend or cartographic legend frame should show. The visibility checks either report
 * the layer's own visible flag or, when a zoom range is active, compare the map's current zoom in
 * that range's units, restoring the map's previous units afterwards.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.loader.CartographicLegendFrameBuilder;
import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.themes.LegendOverviewImageAction;
import com.obbelio.util.ImageEncoder;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

public class LegendUtils {
	/**
	 * frameId is a position in the workspace's cartographic legend. The builder is given the frame
	 * and the map wrapper before build(), and the built legend is written to memory as a GIF.
	 */
	public static byte[] generateCartoLegendImage( MapWrapper mapWrapper, int frameId ) throws Exception{
		CartographicLegend legend = mapWrapper.getWorkspace().getCartographicLegend();
		CartographicLegendFrame frames = legend.get(frameId);
	    CartographicLegendFrameBuilder builder = new CartographicLegendFrameBuilder();
	   
	    builder.setCartographicLegendFrame(frames);
	    builder.setMapWrapper(mapWrapper);
	    builder.build();
	    com.zalberio.legend.CartographicLegend cartoLegend = builder.getCartoGraphicLegend();
	    ByteArrayOutputStream os = new ByteArrayOutputStream();
    	LegendOverviewImageAction.toStream(cartoLegend, os, "image/gif");
    	return os.toByteArray();
	}
	
	/**
	 * Returns null when the layer has no legend object. Otherwise it draws the legend onto an ARGB
	 * image of the legend's own size and encodes it as a GIF. The finally block flushes the image
	 * and disposes the graphics even if encoding throws.
	 */
	public static byte[] generateLegendImage( Geoset geoset, int layerId ) throws Exception{
		LayerInterface li = geoset.findLayerByID(layerId);
		
		com.zalberio.legend.CartographicLegend cartoLegend = (com.zalberio.legend.CartographicLegend) li.getCartoLegendObject();
		
		BufferedImage image = null;
		Graphics g = null;
		try{
			if (cartoLegend != null) {
				Dimension size = cartoLegend.getSize();
				image = new BufferedImage(Math.round(size.width),	Math.round(size.height),BufferedImage.TYPE_INT_ARGB);
				g = image.getGraphics();
				cartoLegend.printAll(g);
	
				// encode the image
				ImageEncoder imageEncoder = new ImageEncoder("image/gif");
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				imageEncoder.encode(image, os);
				return os.toByteArray();
			}else{
				return null;
			}
		}finally{
			if(image != null){
				image.flush();
			}
			if(g != null){
				g.dispose();
			}
		}
	}
	
	/**
	 * Layers without a legend always give false here. When dontApplyZoomLayering is true, or there
	 * is no active zoom range, the layer's visible flag decides; with an active range, only the
	 * zoom counts.
	 */
	public static boolean isVisible(MapWrapper mapWrapper, LayerInterface li, boolean dontApplyZoomLayering) throws Exception{
		if(li.getLegend() == null){
			return false;
		}
		if(dontApplyZoomLayering){
			return li.isVisible();
		}else{
			if ( li.getZoomRange() != null ){ 
				if( li.getZoomRange().isActive()) {
					MapJ mapJ = mapWrapper.getMapJ();
					LinearUnit oldUnits = mapJ.getDistanceUnits();
					try{
					    LinearUnit  distanceUnits = UnitFactory.createLinearUnit( li.getZoomRange().getUnit());
					    mapJ.setDistanceUnits(distanceUnits);
					    double z = mapJ.getZoom();
					    // Both bounds are exclusive: with min 0 and max 10, a zoom of 10 gives
					    // false and a zoom of 5 gives true.
					    return li.getZoomRange().getMin() < z && z < li.getZoomRange().getMax();
					}finally{
						// Restoring the units in finally leaves the shared map as it was, even if
						// creating the unit or reading the zoom throws.
						mapJ.setDistanceUnits(oldUnits);
					}
				}
			}
			return li.isVisible();
		}
	}
	/**
	 * Works like isVisible but skips the legend check, so a frame can still be shown for a layer
	 * that has no legend object.
	 */
	public static boolean isCartoLegendVisible(MapWrapper mapWrapper, LayerInterface li, boolean dontApplyZoomLayering) throws Exception{
		if(dontApplyZoomLayering){
			return li.isVisible();
		}else{
			if ( li.getZoomRange() != null ){ 
				if( li.getZoomRange().isActive()) {
					MapJ mapJ = mapWrapper.getMapJ();
					LinearUnit oldUnits = mapJ.getDistanceUnits();
					try{
					    LinearUnit  distanceUnits = UnitFactory.createLinearUnit( li.getZoomRange().getUnit());
					    mapJ.setDistanceUnits(distanceUnits);
					    double z = mapJ.getZoom();
					    return li.getZoomRange().getMin() < z && z < li.getZoomRange().getMax();
					}finally{
						mapJ.setDistanceUnits(oldUnits);
					}
				}
			}
			return li.isVisible();
		}
	}
}

/*
 * Renders cartographic legends into encoded image bytes and decides whether a layer's legend
 * should be shown. generateCartoLegendImage builds a legend from a workspace legend frame and
 * passes it to toStream for GIF encoding. generateLegendImage paints the legend object already
 * attached to a layer in the same way. Both visibility checks compare the MapJ zoom with the
 * layer's zoom range: they switch the map's distance units for the reading and restore them
 * afterwards.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.loader.CartographicLegendFrameBuilder;
import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.ImageEncoder;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class LegendUtils {

	public static byte[] generateCartoLegendImage(MapWrapper mapWrapper, int cartoLegendFrameIndex) throws Exception{
		CartographicLegend cl = mapWrapper.getWorkspace().getCartographicLegend();
		CartographicLegendFrame clf = cl.get(cartoLegendFrameIndex);
		CartographicLegendFrameBuilder mlf = new CartographicLegendFrameBuilder();
		mlf.setCartographicLegendFrame(clf);
		mlf.setMapWrapper(mapWrapper);
		// build must run after both setters and before getCartoGraphicLegend, because the builder
		// needs the frame and the map wrapper to produce the legend.
		mlf.build();
		com.zalberio.legend.CartographicLegend cartoLegend = mlf.getCartoGraphicLegend();
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The image is encoded into an in-memory buffer, so the whole GIF is held in memory before
		// its bytes are returned.
		toStream(cartoLegend, os, "image/gif");	
		return os.toByteArray();
	}	
	
	/**
	 * 
	 * @param g			: Geoset
	 * @param layerID	: Layer ID
	 * @throws Exception
	 */
	public static byte[] generateLegendImage(Geoset g, int layerID) throws Exception{
		LayerInterface li = g.findLayerByID(layerID);
		// The layer's legend object is cast directly, so it must already be this legend type or a
		// ClassCastException is thrown.
		com.zalberio.legend.CartographicLegend cartoLegend = (com.zalberio.legend.CartographicLegend)li.getCartoLegendObject();
		BufferedImage image = null;
		Graphics graphics = null;
		try {
			Dimension size = cartoLegend.getSize();
			image = new BufferedImage(Math.round(size.width), Math
					.round(size.height), BufferedImage.TYPE_INT_ARGB);
			graphics = image.getGraphics();
			// printAll paints the legend and its child components onto the image's graphics, so
			// the image comes out at the legend's reported size.
			cartoLegend.printAll(graphics);
			ImageEncoder imageEncoder = new ImageEncoder("image/gif");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			imageEncoder.encode(image, os);
			return os.toByteArray();
		} finally {
			// Releasing the image and graphics in finally frees them even when encoding throws.
			if (image != null)
				image.flush();
			if (graphics != null)
				graphics.dispose();
		}
	}			
	
	
	/**
	 * Only a missing legend is checked here; apart from that, this matches isCartoLegendVisible.
	 */
	public static boolean isVisible(MapWrapper mapWrapper, LayerInterface li, boolean dontApplyZoomLayering) throws Exception {
		// a layer without legend is never shown
		if (li.getLegend() == null) {
			return false;
		}

		// ignore zoom layering if the client specifically requested this
		if (dontApplyZoomLayering) {
			return li.isVisible();
		} else if (li.getZoomRange() != null && li.getZoomRange().isActive()) {
			MapJ mapJ = mapWrapper.getMapJ();
			// getZoom reports zoom in the map's current distance units, so they are switched to
			// the range's unit for the comparison and restored in finally.
			LinearUnit oldUnits = mapJ.getDistanceUnits();
			try {
				LinearUnit distanceUnits = UnitFactory.createLinearUnit(li
						.getZoomRange().getUnit());
				mapJ.setDistanceUnits(distanceUnits);
				double z = mapJ.getZoom();
				// Both bounds are exclusive: with min 0 and max 10, a zoom of 10 returns false.
				return li.getZoomRange().getMin() < z && z < li.getZoomRange().getMax();
			} finally {
				mapJ.setDistanceUnits(oldUnits);
			}
		} else {
			return li.isVisible();
		}
	}	
	
	public static boolean isCartoLegendVisible(MapWrapper mapWrapper,
			LayerInterface li, boolean dontApplyZoomLayering) throws Exception{
		// ignore zoom layering if the client specifically requested this
		if (dontApplyZoomLayering) {
			return li.isVisible();
		} else if (li.getZoomRange() != null && li.getZoomRange().isActive()) {
			MapJ mapJ = mapWrapper.getMapJ();
			LinearUnit oldUnits = mapJ.getDistanceUnits();
			try {
				LinearUnit distanceUnits = UnitFactory.createLinearUnit(li
						.getZoomRange().getUnit());
				mapJ.setDistanceUnits(distanceUnits);
				double z = mapJ.getZoom();
				return li.getZoomRange().getMin() < z && z < li.getZoomRange().getMax();
			} finally {
				mapJ.setDistanceUnits(oldUnits);
			}
		} else {
			return li.isVisible();
		}

	}		
	
	/**
	 * The caller owns the stream, which is written to but not closed here.
	 */
	public static void toStream(com.zalberio.legend.CartographicLegend legend, OutputStream os,
			String mimeType) throws Exception {
		BufferedImage image = null;
		Graphics graphics = null;
		try {
			Dimension size = legend.getSize();
			image = new BufferedImage(size.width, size.height,
					BufferedImage.TYPE_INT_ARGB);
			graphics = image.getGraphics();
			legend.printAll(graphics);
			ImageEncoder imageEncoder = new ImageEncoder(mimeType);
			imageEncoder.encode(image, os);
		} finally {
			if (image != null)
				image.flush();
			if (graphics != null)
				graphics.dispose();
		}
	}	
	
}

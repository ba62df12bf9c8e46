/*
 * Renders map and legend images for printing. The getImage overloads fill in the size from the
 * wrapper and the MIME type from workspace or global settings. They then set the shared MapJ
 * device bounds and run the render command while holding the wrapper's lock. getLegends walks the
 * geoset layers and then the workspace's cartographic legend frames, producing GIF bytes for each
 * visible legend. The visibility tests briefly switch MapJ's distance units to read the zoom in a
 * layer's zoom-range unit. setDeviceBounds lets callers put the map size back after a print
 * render.
 */
package com.obbelio.map.tools.print.server;

import com.obbelio.map.loader.CartographicLegendFrameBuilder;
import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.themes.LegendOverviewImageAction;
import com.obbelio.map.util.LegendUtils;
import com.obbelio.util.ImageEncoder;
import com.obbelio.util.Tools;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ImageProcessor {

	
	/**
	 * Uses the wrapper's stored map width and height, so the image matches the current map size.
	 */
	public static byte[] getImage(String mapInstanceKey, HttpServletRequest request) throws RemoteException {
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		return getImage(mapInstanceKey, mapWrapper.getMapWidth(), mapWrapper.getMapHeight(), request);
	}
	
	public static byte[] getImage(String mapInstanceKey, int mapWidth, int mapHeight, HttpServletRequest request) throws RemoteException {
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		// The workspace's "output.image.mime.type" property wins; the global "raster.format" value
		// is the fallback when it is unset.
		String mimeType = mapWrapper.getWorkspace().getProperty("output.image.mime.type");
		if(mimeType == null) {
			mimeType = Tools.getString("raster.format");
		}
		return getImage(mapInstanceKey, mimeType, mapWidth, mapHeight, request);
	}

	public static byte[] getImage(String mapInstanceKey, String mimeType, int mapWidth, int mapHeight, HttpServletRequest request) throws RemoteException
    {
        byte[] data = null;
        ByteArrayOutputStream bas = null;
        Graphics2D graphics = null;

        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            MapJ mapj = mapWrapper.getMapJ();

            //Réalise le rendu
            synchronized(mapWrapper) {
            	mapj.setDeviceBounds(new DoubleRect(0.0, 0.0, mapWidth, mapHeight));
            	DefaultRenderMapCommand drmc = new DefaultRenderMapCommand(mapInstanceKey, mapWrapper, mimeType, null, request);
            	drmc.execute();
            	data = drmc.getImageStream();
            }
        }
        catch (Exception e) {
            // Any failure while looking up or rendering is rethrown as a RemoteException that
            // carries the cause.
            throw new RemoteException("Unable to get image", e);
        } finally {
            try { if(bas != null) bas.close(); } catch (IOException ioe) {} 
            if (graphics != null) graphics.dispose();
        }

        return data;
    }

    public static List<byte[]> getLegends(MapWrapper mapWrapper) throws Exception {
        List<Integer> layerIds = new ArrayList<Integer>();
        List<Boolean> layerVisibilities = new ArrayList<Boolean>();
        List<byte[]> legends = new ArrayList<byte[]>();
        // First pass: each layer visible by its own flag (zoom ignored) has its id recorded,
        // together with whether LegendUtils counts it visible at the current zoom. Only layers
        // counted visible get a legend image.
        for (int i=0 ; i < mapWrapper.getWorkspace().getGeoset().size(); i++) {
            if (isVisible(mapWrapper, mapWrapper.getWorkspace().getGeoset().layerAt(i), true )) {
                layerVisibilities.add(LegendUtils.isVisible(mapWrapper, mapWrapper.getWorkspace().getGeoset().layerAt(i), false));
                layerIds.add(mapWrapper.getWorkspace().getGeoset().layerAt(i).getLayerID());
                if (LegendUtils.isVisible(mapWrapper, mapWrapper.getWorkspace().getGeoset().layerAt(i), false)) {
                    legends.add(generateLegendImage(mapWrapper.getWorkspace().getGeoset().layerAt(i)));

                }
            }

        }

        // Second pass over the legend frames. A frame is drawn only when no recorded layer with
        // its id was visible at the zoom, and its layer passes isCartoLegendVisible. So if layer 3
        // already produced a legend, a frame for layer 3 is skipped.
        CartographicLegend cartoLegend = mapWrapper.getWorkspace().getCartographicLegend();
        // A workspace without a cartographic legend skips this pass.
        for(int i=0; cartoLegend != null && i < cartoLegend.size(); i++) {
            boolean layerVisible = false;
            Integer frameLayerId = cartoLegend.get(i).getLayerID();
            for(int j=0; j < layerIds.size(); j++) {
                if ( layerIds.get(j).equals(frameLayerId) && layerVisibilities.get(j)) {
                    layerVisible = true;
                    break;
                }
            }
            if ((!layerVisible) && isCartoLegendVisible(mapWrapper, mapWrapper.getWorkspace().getGeoset().findLayerByID(frameLayerId.intValue()), false)) {
                byte[] carto = generateCartoLegendImage(mapWrapper, cartoLegend.get(i));
                // Frames for which the builder produces no legend are left out.
                if (carto != null) {
                    legends.add(carto);
                }
            }
        }
        // Layer legends come first in geoset order, followed by frame legends in frame order.
        return legends;
    }

    /**
     * Paints the layer's legend object into an ARGB image of the legend's own size and encodes it
     * as GIF bytes.
     */
    public static  byte[] generateLegendImage( LayerInterface li ) throws Exception {
        
        com.zalberio.legend.CartographicLegend cartoLegend = (com.zalberio.legend.CartographicLegend)li.getCartoLegendObject();

        BufferedImage image = null ;
        Graphics g = null;
        try {
            Dimension size = cartoLegend.getSize();

            image = new BufferedImage(Math.round(size.width), Math.round(size.height), BufferedImage.TYPE_INT_ARGB);
            g = image.getGraphics();
            cartoLegend.printAll(g);

            ImageEncoder imageEncoder = new ImageEncoder("image/gif");

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            imageEncoder.encode(image, os);

            return os.toByteArray();
        } finally {
            if (image != null) {
                image.flush();
            }
            if (g != null) {
                g.dispose();
            }
        }
    }

    /**
     * Builds a legend from a frame and the map wrapper, and streams it as GIF. Returns null when
     * the builder yields no legend.
     */
    public static byte[] generateCartoLegendImage(MapWrapper mapWrapper, CartographicLegendFrame frames) throws Exception{
        CartographicLegendFrameBuilder builder = new CartographicLegendFrameBuilder();
        builder.setCartographicLegendFrame(frames);
        builder.setMapWrapper(mapWrapper);
        builder.build();

        com.zalberio.legend.CartographicLegend cartoLegend = builder.getCartoGraphicLegend();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (cartoLegend != null) {
            LegendOverviewImageAction.toStream(cartoLegend, os, "image/gif");
            
            return os.toByteArray();
        }
        return null;
    }

    /**
     * A layer without a legend is never visible here. With dontApplyZoomLayering true, the layer's
     * own flag decides. Otherwise an active zoom range decides without consulting that flag; with
     * no active range, the flag decides again.
     */
    public static boolean isVisible(MapWrapper mapWrapper, LayerInterface layer, boolean dontApplyZoomLayering) throws Exception {
        if(layer.getLegend() == null) {
            return false;
        }
        else if(dontApplyZoomLayering) {
            return layer.isVisible();
        } else if (layer.getZoomRange() != null && layer.getZoomRange().isActive() ) {
            if(layer.getLegend() == null) {
                return false;
            }
            MapJ mapJ = mapWrapper.getMapJ();
            LinearUnit oldUnits = mapJ.getDistanceUnits();
            try {
                // Switches MapJ to the zoom range's unit so getZoom is comparable with min and
                // max; the finally block restores the old unit even if creating the unit fails.
                LinearUnit distanceUnits = (LinearUnit) UnitFactory.createLinearUnit(layer.getZoomRange().getUnit());
                mapJ.setDistanceUnits(distanceUnits);
                double z = mapJ.getZoom();
                // Both bounds are exclusive: with min 1 and max 10, a zoom of exactly 10 counts as
                // hidden.
                return layer.getZoomRange().getMin() < z && z < layer.getZoomRange().getMax();
            } finally {
                mapJ.setDistanceUnits(oldUnits);
            }
        }
        else {
            return layer.isVisible();
        }
    }

    /**
     * Same rules as isVisible, except there is no legend check, so a layer without a legend can
     * still count as visible.
     */
    public static boolean isCartoLegendVisible(MapWrapper mapWrapper, LayerInterface layer, boolean dontApplyZoomLayering) throws Exception {
        if(dontApplyZoomLayering) {
            return layer.isVisible();
        } else if (layer.getZoomRange() != null && layer.getZoomRange().isActive() ) {
            MapJ mapJ = mapWrapper.getMapJ();
            LinearUnit oldUnits = mapJ.getDistanceUnits();
            try {
                LinearUnit distanceUnits = (LinearUnit) UnitFactory.createLinearUnit(layer.getZoomRange().getUnit());
                mapJ.setDistanceUnits(distanceUnits);
                double z = mapJ.getZoom();
                return layer.getZoomRange().getMin() < z && z < layer.getZoomRange().getMax();
            } finally {
                mapJ.setDistanceUnits(oldUnits);
            }
        }
        else {
            return layer.isVisible();
        }
    }
    
    /**
     * Sets the device bounds without rendering; GeneratePdfAction uses it to restore the browser's
     * map size after printing.
     */
    public static void setDeviceBounds(String mapInstanceKey, int mapWidth, int mapHeight) throws RemoteException {
    	try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            MapJ mapj = mapWrapper.getMapJ();
            mapj.setDeviceBounds(new DoubleRect(0.0, 0.0, mapWidth, mapHeight));
        }
        catch (Exception e) {
            throw new RemoteException("Unable set device bounds", e);
        }
        
    }    

}

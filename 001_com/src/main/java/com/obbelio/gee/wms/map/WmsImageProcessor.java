package com.obbelio.gee.wms.map;

import com.obbelio.gee.om.GEELayer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds a static map image from the 256-pixel mercator tiles of Earth Enterprise map layers.
 * A tile is read from the layer URL followed by
 * "/query?request=&lt;layer type&gt;&amp;channel=&lt;id&gt;&amp;version=&lt;version&gt;&amp;x=&amp;y=&amp;z=";
 * a URL without a scheme is taken as http.
 */
public class WmsImageProcessor {

	private static final Log log = LogFactory.getLog(WmsImageProcessor.class);

	private static final int TILE_SIZE = 256;

	/**
	 * Returns the PNG bytes of the image. The layers are drawn in list order over the background
	 * colour; a tile that can't be read leaves its part to the layers below.
	 */
	public static byte[] createWmsImage(GoogleStaticMapsParameters params) throws Exception {
		int width = params.getWidth();
		int height = params.getHeight();
		int zoom = params.getZoomLevel();
		int tiles = 1 << zoom;
		double worldSize = (double) TILE_SIZE * tiles;

		// centre in world pixels of the mercator grid at this level
		double centreX = (params.getLongitude() + 180.0) / 360.0 * worldSize;
		double sinLat = Math.sin(Math.toRadians(params.getLatitude()));
		double centreY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
		int left = (int) Math.floor(centreX - width / 2.0);
		int top = (int) Math.floor(centreY - height / 2.0);

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(params.getBackgroundColor());
		graphics.fillRect(0, 0, width, height);

		int firstX = Math.floorDiv(left, TILE_SIZE);
		int lastX = Math.floorDiv(left + width - 1, TILE_SIZE);
		int firstY = Math.max(0, Math.floorDiv(top, TILE_SIZE));
		int lastY = Math.min(tiles - 1, Math.floorDiv(top + height - 1, TILE_SIZE));
		for (GEELayer layer : params.getLayers()) {
			String base = layer.getUrl().contains("://") ? layer.getUrl() : "http://" + layer.getUrl();
			for (int y = firstY; y <= lastY; y++) {
				for (int x = firstX; x <= lastX; x++) {
					// the grid wraps around at the antimeridian
					int column = Math.floorMod(x, tiles);
					String tileUrl = base + "/query?request=" + layer.getLayerType()
							+ "&channel=" + layer.getLayerId() + "&version=" + layer.getVersion()
							+ "&x=" + column + "&y=" + y + "&z=" + zoom;
					BufferedImage tile = null;
					try {
						tile = ImageIO.read(new URL(tileUrl));
					} catch (Exception e) {
						log.debug("Unable to read tile " + tileUrl, e);
					}
					if (tile != null) {
						graphics.drawImage(tile, x * TILE_SIZE - left, y * TILE_SIZE - top, null);
					}
				}
			}
		}
		graphics.dispose();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}

/*
 * Renders a map instance to image bytes and streams them to the client with a two-minute cache
 * lifetime. The view is set either by a zoom level plus a centre point or, failing that, by an
 * optional bounding box. Which MapFacade.getImage overload runs depends on which of output, width
 * and height were sent. For mobile WebKit clients, an image whose top row and left column share
 * one colour is re-encoded as PNG before it is written.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetImage extends Method {
	private static final String CONTENTTYPE_DEFAULT = "image/png";

	private static final Log log = LogFactory
			.getLog(GetImage.class);
	
	/**
	 * Used for both the Expires date (now plus 120 s, converted to milliseconds) and the
	 * Cache-Control max-age, so the two headers always agree.
	 */
	private static final long CACHE_AGE = 120l; // in seconds
	
	public GetImage() {
		super(RETURNTYPES_BYTES, IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest request,
			HttpServletResponse response, ISerializer serializer)
			throws Exception {
		IParams params = parse(request, IParams.class);

		// Cache policy
		long expiry = System.currentTimeMillis()+ CACHE_AGE*1000;
		response.setDateHeader("Expires", expiry);
		response.setHeader("Cache-Control", "max-age=" + CACHE_AGE);
		byte[] image = null;
		// Zoom-and-centre mode needs all three of x, y and zoom; if any one is missing, the
		// request falls back to bounds mode. srs is passed through as given, possibly null.
		if (params.x() != null && params.y() != null && params.zoom() != null) {

			MapFacade.get().setZoomAndCenter(params.mapInstanceKey(),
					params.zoom(), params.x(), params.y(), params.srs());
			image = MapFacade.get().getImage(params.mapInstanceKey(),
					params.output(), params.width(), params.height());

		} else {
			// No bounds call is made when xmin is absent, so the image uses whatever extent the
			// map instance already has.
			setBounds(params);

			if (params.output() != null) {
				// height is read only when width is present, and it may still be null.
				if (params.width() != null) {
					image = MapFacade.get().getImage(params.mapInstanceKey(),
							params.output(), params.width(), params.height());
				} else {
					image = MapFacade.get().getImage(params.mapInstanceKey(),
							params.output());
				}
			} else if (params.width() != null) {
				image = MapFacade.get().getImage(params.mapInstanceKey(),
						params.width(), params.height());
			} else {
				image = MapFacade.get().getImage(params.mapInstanceKey());
			}
		}

		// The Content-Type is the requested output value, or image/png when no output was given.
		String mimeType = params.output() != null ? params.output()
				: CONTENTTYPE_DEFAULT;

		//si iPad ou iPhone et que la carte est vide, convertir image vide en PNG
		String userAgent = request.getHeader("user-agent");
		// Applies only to user agents that contain both AppleWebKit and Mobile.
		if( userAgent!=null && userAgent.indexOf("AppleWebKit")>=0 && userAgent.indexOf("Mobile")>=0) {
			BufferedImage bi = ImageIO.read(new ByteArrayInputStream(image));
			
			// Only the top row and the left column are compared with the top-left pixel, so a
			// uniform border is enough to count the image as blank.
			int rgb = bi.getRGB(0, 0);
			boolean monotone = true;
			for(int x=0, y=0; x<bi.getWidth() && monotone; x++)
				if(rgb!=bi.getRGB(x, y))
					monotone=false;
			for(int x=0, y=0; y<bi.getHeight() && monotone; y++)
				if(rgb!=bi.getRGB(x, y))
					monotone=false;
			
			if(monotone) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Re-encoding switches the Content-Type to PNG whatever output format was
				// requested.
				mimeType = "image/png";
				ImageIO.write(bi, "png", bos);
				image = bos.toByteArray();
			}
		}

		response.setContentType(mimeType);

		OutputStream out = response.getOutputStream();
		// A failed write is logged at debug level and not rethrown, so the request ends without an
		// error.
		try {
			out.write(image);

		} catch (Exception e) {
			log.debug("Canceled GetImage : " + e.toString());
		}
	}

	/**
	 * Only xmin decides whether bounds are set: ymin, xmax and ymax are passed on unchecked, and
	 * srs chooses between the two setBounds overloads.
	 */
	private void setBounds(IParams params) throws Exception {
		if (params.xmin() != null) {
			if (params.srs() != null) {
				MapFacade.get().setBounds(params.mapInstanceKey(),
						params.xmin(), params.ymin(), params.xmax(),
						params.ymax(), params.srs());
			} else {
				MapFacade.get().setBounds(params.mapInstanceKey(),
						params.xmin(), params.ymin(), params.xmax(),
						params.ymax());
			}
		}
	}

	private interface IParams extends IBaseParams {

		String output();

		Integer width();

		Integer height();

		Double xmin();

		Double ymin();

		Double xmax();

		Double ymax();

		String srs();

		Double x();

		Double y();

		Double zoom();

	}
}

/*
 * Streams a map instance's signature image as PNG. When no image comes back or producing it fails,
 * the client is redirected to a transparent GIF under the web app's context path.
 */
package com.obbelio.map.ws.rest.map;

import com.obbelio.map.ws.MapFacade;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.rest.IBaseParams;
import com.obbelio.map.ws.rest.Method;
import com.obbelio.requestHelpers.Required;
import com.obbelio.util.ImageEncoder;

import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetSignatureImage extends Method {
	private static final Log	log= LogFactory.getLog(GetSignatureImage.class);
	private static final String CONTENTTYPE_DEFAULT="image/png";
	private interface IParams extends IBaseParams {

		/**
		 * Redeclared to add the Required annotation to the inherited mapInstanceKey.
		 */
		@Override
		@Required
		public String mapInstanceKey();
	}


	public GetSignatureImage(){
		super(RETURNTYPES_BYTES, IParams.class);
	}

	@Override
	protected void execute(HttpServletRequest req, HttpServletResponse resp, ISerializer serializer) throws Exception {
		IParams params= parse(req, IParams.class);
		try {
			BufferedImage img = MapFacade.get().getSignature(params.mapInstanceKey());
			if ( img != null ){
				ImageEncoder imgOut = new ImageEncoder(CONTENTTYPE_DEFAULT);
				imgOut.encode(img, resp.getOutputStream());
				// Returning here skips the fallback redirect.
				return;
			}
		}catch(Throwable t){
			log.error("Unable to create signature image...",t);
		}
		// Absolute URL assembled from the request scheme, the Host header and the context path.
		String url= req.getScheme() + "://" + req.getHeader("HOST") + req.getContextPath() + "/ui/custom/images/transparent.gif";
		resp.sendRedirect(url);
	}
}

/*
 * Paints a signature, made of a configured logo image and name text, onto a rendered map when
 * rendering ends, but only if the map wrapper carries the classic navigator attribute. The caller
 * hands in the wrapper through setMapWrapper. end then reads the wrapper's device bounds, builds
 * or reuses a Signature cached as a wrapper attribute, and paints it with the renderer's graphics.
 * The logo is loaded through the AWT toolkit and polled until loading finishes. begin and update
 * do nothing, and end clears the wrapper reference once it is done.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.navigator.ScaleBar;
import com.obbelio.map.navigator.Signature;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.MapWrapperRenderListener;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.RenderEvent;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SignatureRenderListener
    implements MapWrapperRenderListener
{
    private static Log log = LogFactory.getLog(SignatureRenderListener.class);
    Toolkit kit = Toolkit.getDefaultToolkit();
    /**
     * Set by setMapWrapper before a render and set back to null at the close of end, so
     * setMapWrapper has to be called again before each end.
     */
    MapWrapper mapWrapper = null;
    ScaleBar scaleBar = new ScaleBar();

    /**
     * Creates a new SignatureRenderListener object.
     */
    public SignatureRenderListener()
    {
        super();
    }

    /**
     * @see com.obbelio.map.server.MapWrapperRenderListener#begin(com.zalberio.graphics.RenderEvent)
     */
    @Override
    public void begin(RenderEvent renderEvent)
    {
    }

    /**
     * @see com.obbelio.map.server.MapWrapperRenderListener#end(com.zalberio.graphics.RenderEvent)
     */
    @Override
    public void end(RenderEvent renderEvent)
    {
        try
        {
		// Drawing happens only when the wrapper carries the classic navigator attribute; otherwise
		// end just drops the wrapper.
		if (mapWrapper.getAttribute("runtime classic navigator") != null) {
		
	        LocalRenderer renderer = (LocalRenderer) renderEvent.getSource();
	        Graphics2D g = (Graphics2D)renderer.getGraphics();
	
	        MapJ mapJ = mapWrapper.getMapJ();
	        DoubleRect r = mapJ.getDeviceBounds();
	        // The device bounds are truncated to whole pixels to give the area the signature
	        // paints into.
	        Dimension d = new Dimension((int)r.width(), (int)r.height());
	        Signature aSignature = (Signature)mapWrapper.getAttribute("signature");
	        // The Signature is built once per wrapper and cached as its "signature" attribute, so
	        // later renders reuse the loaded logo and text instead of loading them again.
	        if(aSignature == null)
	        {
	            Image image = getImage();
	            String text = getText();
	            aSignature = new Signature();
	            if(image != null)
	            {
	                aSignature.setSignatureImage(image);
	            }
	            if(text != null)
	            {
	                aSignature.setSignatureName(text);
	            }
	            mapWrapper.setAttribute("signature", aSignature);
	        }
	        aSignature.paint(g, d);
         }  // end if
        }
        catch (Exception e)
        {
            // Any failure, such as a malformed logo URL, is logged together with the decoded
            // workspace key and does not propagate to the renderer.
            String s = StringUtil.decode(mapWrapper.getWorkspace().getKey());
            log.error("", new MapException(s, e));
        }
	
        mapWrapper = null;
    }

    /**
     * Loads the logo image configured under "com.logo", if any.
     * @return
     * @throws Exception
     */
    Image getImage()
        throws Exception
    {
        Image image = null;
        // com.logo must hold a full URL. When it is not configured, no image is loaded and the
        // signature is built without a logo.
        String logo = Tools.getString("com.logo");
        if(logo != null)
        {
            URL url = new URL(logo);
            image = kit.getImage(url);
            prepareImage(image);
        }
        return image;
    }

    /**
     * Waits until the image is fully loaded, aborted or in error.
     * @param i
     * @throws Exception
     */
    void prepareImage(Image i)
        throws Exception
    {
        // Loading starts asynchronously at the image's own size (-1, -1). The loop then polls
        // every 25 ms until the status has ALLBITS, ABORT or ERROR set, so the caller blocks until
        // loading ends, whether it succeeded or not.
        kit.prepareImage(i, -1, -1, null);
        boolean b = true;
        do
        {
            Thread.sleep(25L);
            int s = kit.checkImage(i, -1, -1, null);
            boolean b1 = (s & ImageObserver.ALLBITS) == ImageObserver.ALLBITS;
            boolean b2 = (s & ImageObserver.ABORT) == ImageObserver.ABORT;
            boolean b3 = (s & ImageObserver.ERROR) == ImageObserver.ERROR;
            b = !(b1 || b2 || b3);
        }
        while(b);
        i = null;
    }

    /**
     * 
     * @return
     */
    String getText()
    {
        return Tools.getString("com.name");
    }

    /**
     * @see com.obbelio.map.server.MapWrapperRenderListener#getNotificationRate()
     */
    public int getNotificationRate()
    {
        return 10000000;
    }

    /**
     * @see com.obbelio.map.server.MapWrapperRenderListener#update(com.zalberio.graphics.RenderEvent)
     */
    public void update(RenderEvent renderEvent) {
        
    }

	@Override
	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}
}

/*
 * Renders one map view to encoded image bytes in a requested MIME type. The constructor only
 * stores its inputs, and execute does all the work while holding the lock on the map wrapper. It
 * builds an image request from workspace or system properties, renders it either remotely or into
 * a local BufferedImage, notifies the render listeners, logs a hit and encodes the result into a
 * byte buffer. Callers then read the result through getImageStream, and poll isDone, which turns
 * true after execute or discard. The per-thread countHitThreadLocal flag applies to a single
 * execute and is cleared when it ends.
 */
package com.obbelio.map.navigator.controller;

import com.obbelio.map.auth.ThreadCaller;
import com.obbelio.map.log.HitsLogger;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.MapWrapperRenderListener;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.util.MapWrapperCache;
import com.obbelio.servlets.LoginFilter;
import com.obbelio.util.ImageEncoder;
import com.obbelio.util.Tools;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.RenderEvent;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.Renderer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapxtreme.client.MapXtremeImageRenderer;
import com.zalberio.theme.Theme;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.Rendering;
import com.sun.imageio.plugins.gif.GIFImageWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;

public class DefaultRenderMapCommand implements RenderMapCommand,ServerProtocolString {

  private static Log log = LogFactory.getLog(DefaultRenderMapCommand.class) ;
  
  /**
   * Property key looked up first in the workspace and then in system properties; a value that
   * parses as "true" selects QUALITY, and any other value selects SPEED.
   */
  public static final String ANTIALIASING_PROPERTY = "com.zalberio.render.quality";
  /**
   * Parsed as a double; an unparsable or blank value leaves the background fully opaque.
   */
  public static final String BACKGROUND_TRANSPARENCY_PROPERTY = "com.zalberio.render.backgroundTransparency";
  
  /**
   * Set by discard or at the end of execute, and reported by isDone so that a waiting caller can
   * stop polling.
   */
  boolean bDone = false ;
  String mimeType ;
  String mapInstanceKey;
  MapWrapper mapWrapper ;
  MapWorker mapWorker ;
  MapJ map;
  /**
   * Stays null until execute reaches encoding, so getImageStream returns null before that point.
   */
  ByteArrayOutputStream os ;
  String mapXtremeRendererURL;
  boolean wmsRequestHandling ;
  /**
   * Used only when wmsRequestHandling is true, in place of the request's own MapBounds element.
   */
  DoubleRect wmsMapBounds ;
  HttpServletRequest request ;
  /**
   * When this is unset or true, execute logs a hit; false suppresses the hit. execute removes it
   * in its finally block, so the setting covers only the next execute on the thread.
   */
  public static ThreadLocal<Boolean> countHitThreadLocal = new ThreadLocal<Boolean>();
  
  public DefaultRenderMapCommand( String mapInstanceKey, MapWrapper mapWrapper, String mimeType, String mapXtremeRendererURL, HttpServletRequest request) {
    // Plain rendering, with WMS handling off and no WMS bounds.
    this( mapInstanceKey, mapWrapper, mimeType, mapXtremeRendererURL, false, null, request);
  }

  public DefaultRenderMapCommand( String mapInstanceKey, MapWrapper mapWrapper, String mimeType, String mapXtremeRendererURL, boolean wmsRequestHandling, DoubleRect wmsMapBounds, HttpServletRequest request) {
    this.mapInstanceKey = mapInstanceKey ;
    this.mapWrapper = mapWrapper ;
    this.mimeType = mimeType ;
    this.mapXtremeRendererURL = mapXtremeRendererURL ;
    this.wmsRequestHandling = wmsRequestHandling;
    this.wmsMapBounds = wmsMapBounds;
    this.request = request;
  }
  
  
  /**
   * Marks the command done without rendering; a caller polling isDone sees true, and
   * getImageStream stays null if execute never ran.
   */
  public void discard() {
    this.bDone = true ;
  }
  /**
   * Debug-only trace of visibility. A layer counts as visible when it is enabled and visible at
   * the current zoom. A theme also needs to be enabled and to have zoom within its min and max
   * when zoom limits are set, so zoom 5000 with min 1000 and max 3000 is hidden. Names not found
   * in the geoset are marked as fake, and errors are logged rather than thrown.
   */
  private void logLayersRenderingInfo() {
    if(log.isDebugEnabled())
      try {
        for(int i=0; i<map.getLayers().size(); i++) {
          FeatureLayer fl = (FeatureLayer)map.getLayers().get(i) ;
          LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(fl.getName()) ;
          boolean flVisible = fl.isEnabled() && fl.isVisibleAtCurrentZoom() ;
          if(li != null)
            log.debug("rendering... " + flVisible + " " + li.getName()) ;
          else
            log.debug("rendering... " + flVisible + " " + fl.getName() + " * (fake layer)") ;
          for(int j=0; j<fl.getThemeList().size(); j++) {
            Theme theme = (Theme)fl.getThemeList().elementAt(j) ;
            LayerInterface litheme = mapWrapper.getWorkspace().getGeoset().findLayerByID(theme.getName()) ;
            boolean visibleAtZoom = true ;
            if(theme.isZoom())
              if(theme.getZoomMax().getScalarValue(map.getDistanceUnits()) < map.getZoom() || theme.getZoomMin().getScalarValue(map.getDistanceUnits())>map.getZoom())
                visibleAtZoom = false ;
            if(litheme != null)
              log.debug("rendering... theme... " + (flVisible && theme.isEnabled() && visibleAtZoom) + " " + litheme.getName()) ;
            else
              log.debug("rendering... theme... " + (flVisible && theme.isEnabled() && visibleAtZoom) + " " + theme.getName() + " * (fake layer)") ;
          }
        }          
      }catch(Exception e){
        log.error("", e) ;
      }
  }
  public void execute() throws Exception {
    log.debug("rendering from user: " + ThreadCaller.threadLocalPrincipal.get());
    String workspaceKey = "" ;
    workspaceKey = mapWrapper.getWorkspace().getKey() ;
    map = mapWrapper.getMapJ() ;
    logLayersRenderingInfo() ;
    try {

      // Serializes every render that uses the same wrapper, because the MapJ state and the render
      // listeners are read throughout the render.
      synchronized (mapWrapper) {

        long startTime = System.currentTimeMillis() ;

        DoubleRect rect = map.getDeviceBounds() ;
        // Sizes are truncated to whole pixels, e.g. device bounds 800.7 x 600.2 give an 800 x 600
        // image. JPEG has no alpha channel, and the JDK's JPEG writer refuses an image with one.
        BufferedImage image = new BufferedImage((int)rect.width(),(int)rect.height(),
            mimeType.matches("(?i).*jpe?g") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        
	    // Defaults to 1.0, which means an opaque background, when the property is missing or
	    // invalid.
	    double alpha = 1.0;
        
	    String backgroundTransparency = mapWrapper.getWorkspace().getProperty(BACKGROUND_TRANSPARENCY_PROPERTY);
	    if (backgroundTransparency != null && !backgroundTransparency.trim().equals("")) {
	      try {
	        alpha = Double.parseDouble(backgroundTransparency);
	      } catch (NumberFormatException nfe) {}
	    }
	    
		ImageRequestComposer irc = null;
		// Only an exact 0, for example "0" or "0.0", drops the background colour; "0.5" keeps
		// white with transparency 0.5.
		if (alpha == 0) {
			irc = ImageRequestComposer.create(map, 16777216, null, mimeType);
		} else {
			irc = ImageRequestComposer.create(map, 16777216, Color.WHITE, mimeType);
		}
		irc.setTransparency(alpha);
		
		// The workspace property wins even when it is "false": workspace "false" with system
		// "true" gives SPEED. With neither property set, SPEED is used.
		Rendering qualityLevel;
		String qualityProjectProperty = mapWrapper.getWorkspace().getProperty(ANTIALIASING_PROPERTY);
		if (qualityProjectProperty != null) {
			if (Boolean.parseBoolean(qualityProjectProperty)) {
				qualityLevel = Rendering.QUALITY;
			} else {
				qualityLevel = Rendering.SPEED;
			}
		} else {
			String qualitySystemProperty = System.getProperty(ANTIALIASING_PROPERTY);
			if (qualitySystemProperty != null) {
				if (Boolean.parseBoolean(qualitySystemProperty)) {
					qualityLevel = Rendering.QUALITY;
				} else {
					qualityLevel = Rendering.SPEED;
				}
			} else {
				qualityLevel = Rendering.SPEED;
			}
		}
		
		irc.setRendering(qualityLevel);

        try {

          Renderer renderer = null ;

          // A MIME type that contains "svg" or "wbmp" anywhere is rendered by the remote renderer
          // at mapXtremeRendererURL; the local image is then never drawn on.
          boolean bMapxtremeRenderer = (mimeType.indexOf("svg") != -1 || mimeType.indexOf("wbmp") != -1) ;

          Object renderTarget  ;
          
          if(bMapxtremeRenderer){
        	  renderTarget = new MapXtremeImageRenderer( mapXtremeRendererURL ) ;
          }else{
        	  LocalRenderer localRenderer =  new LocalRenderer((Graphics2D)image.getGraphics()) ;
        	  renderTarget = localRenderer;
          }
          

          try {
            Enumeration listeners = this.mapWrapper.getRenderListeners() ;

            // Listeners are notified only for local rendering, and a MapWrapperRenderListener
            // receives the wrapper before begin.
            if(!bMapxtremeRenderer){
	            
	        	while(listeners.hasMoreElements()) {
	                RenderListener rendererListener = (RenderListener)listeners.nextElement() ;
	                if(rendererListener instanceof MapWrapperRenderListener){
	                  ((MapWrapperRenderListener)rendererListener).setMapWrapper(mapWrapper);
	                }
	                rendererListener.begin(new RenderEvent(renderTarget)) ;
	              }
            }


            Element mapRequest = irc.build() ;

            // For WMS, the request is tagged with Handling="wms", and its MapBounds is replaced
            // with wmsMapBounds in the display coordinate system, but only when the map has
            // bounds.
            if(wmsRequestHandling == true) {
              Element mapImageRequest = mapRequest.getChild("MapImageRequest") ;
              mapImageRequest.setAttribute("Handling", "wms");
              DoubleRect drTerrain = map.getBounds();
              if(drTerrain != null) {
                mapImageRequest.removeContent(mapImageRequest.getChild("MapBounds")) ;
                Element mapBoundsElement = MapCommonElements.createMapBounds(wmsMapBounds, map.getDisplayCoordSys());
                mapImageRequest.addContent(mapBoundsElement);
              }
            }
            // Makes the wrapper available to code that runs during rendering; the finally block
            // removes it, so the thread does not keep it.
            MapWrapperCache.set(mapWrapper);
            ((Renderer)renderTarget).render(mapRequest) ;
            
            // The remote address and referer come from this command's request if present,
            // otherwise from the LoginFilter thread-local request, otherwise null.
            if (countHitThreadLocal.get() == null || countHitThreadLocal.get().booleanValue()) {
              String logger_maphits_class = Tools.getString("logger.maphits.class", "com.obbelio.map.log.MapHitsLoggerImpl") ;
              if(request != null)
            	  HitsLogger.get(logger_maphits_class).log(mapWrapper, ThreadCaller.threadLocalPrincipal.get(), request.getRemoteAddr(), request.getHeader("referer")) ;
              else if(LoginFilter.requestLocal.get() != null)
                	  HitsLogger.get(logger_maphits_class).log(mapWrapper, ThreadCaller.threadLocalPrincipal.get(), LoginFilter.requestLocal.get().getRemoteAddr(), LoginFilter.requestLocal.get().getHeader("referer")) ;
              else
            	  HitsLogger.get(logger_maphits_class).log(mapWrapper, ThreadCaller.threadLocalPrincipal.get(), null, null) ;
            }

            if(!bMapxtremeRenderer){
              // Fetched again because the first enumeration was used up by the begin
              // notifications.
              listeners = mapWrapper.getRenderListeners() ;
              while(listeners.hasMoreElements()) {
                RenderListener rendererListener = (RenderListener)listeners.nextElement() ;
                if(rendererListener instanceof MapWrapperRenderListener){
                  ((MapWrapperRenderListener)rendererListener).setMapWrapper(mapWrapper);
                }
                rendererListener.end(new RenderEvent(renderTarget)) ;
              }
            }

          }catch(Throwable ex){
            // Render and listener failures are logged and swallowed, so encoding still runs on
            // whatever the image holds.
            log.error("", ex) ;
          }finally{
            MapWrapperCache.remove();
          }


          image.flush();
          // A new buffer is created on each execute, which replaces any earlier result.
          os = new ByteArrayOutputStream();

          try {
            if(bMapxtremeRenderer)
              try {
                ((MapXtremeImageRenderer)renderTarget).toStream(os) ;
              }catch(Exception e){
                log.error("", e) ;
                // Remote streaming errors are rethrown, and the outer catch wraps them in
                // MapException.
                throw e;
              }
            else
            {
              boolean done = false;
              // For example, "image/png" gives "png", and a value without a slash such as "png" is
              // used as is.
              String type = mimeType.split("[/]").length == 1? mimeType : mimeType.split("[/]")[1]; // e.g. image/xxx --> xxx
             
              if (type.equalsIgnoreCase("gif")) {
            	  // On a Java version string starting with "1.6", ImageEncoder writes GIFs.
            	  // Otherwise the first GIFImageWriter found among the ImageIO GIF writers is
            	  // used, and if none matches, the generic write below is tried.
            	  if (System.getProperty("java.version").startsWith("1.6")) {
            		  ImageEncoder imageEncoder = new ImageEncoder(mimeType);
            		  imageEncoder.encode(image, os);
            		  done = true;
            	  } else {
            		  Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("gif");
            		  while (it.hasNext() && !done) {
                		  ImageWriter iw = it.next();
                		  if (iw instanceof GIFImageWriter) {
                			  ImageOutputStream output = ImageIO.createImageOutputStream(os);
                			  iw.setOutput(output);
                			  iw.write(image);
                			  output.close();
                			  done = true;
                		  }
                	  }
            	  }
              }
              if (!done) {
            	  // ImageIO.write returns false when no writer exists for the type, which is
            	  // turned into an IOException here.
            	  if (!ImageIO.write(image, type, os)) {
            		  throw new IOException("No image writer for type: " + type);
            	  }
              }
            }
          } finally {
            // Closing a ByteArrayOutputStream has no effect on its contents, so getImageStream can
            // still read the bytes.
            os.close();
          }
          
          image = null;
        } catch (Throwable e) {
          image = null;
          throw e;
        }
	    
  	    // The measured time covers rendering and encoding inside the lock, but not time spent
  	    // waiting for the lock.
  	    if (log.isInfoEnabled()) {
	      log.info(DateFormat.getDateTimeInstance().format(new Date()) + ": " + "map.rendered." + "workspacekey=" + workspaceKey + ", " +
	      "rendering and encoding in: " + mimeType + ", " + "using quality: " + qualityLevel.toString() + " took: " + 
	      (System.currentTimeMillis() - startTime) + "ms" + 
	      " map.request.referrer=" + (request == null ? "n/a" : request.getHeader("REFERER")));
  	    }

      }
    } catch (Exception e) {
      // Exceptions are wrapped with the workspace key so that callers can tell which workspace
      // failed.
      throw new MapException( workspaceKey, e);
    }finally{
      // Runs on both success and failure, so a caller polling isDone always ends its wait.
      this.bDone = true ;
      DefaultRenderMapCommand.countHitThreadLocal.remove();
    }
  }

  public String getMapInstanceKey() {
    return mapInstanceKey;
  }

  public boolean isDone() {
    return bDone;
  }

  /**
   * toByteArray returns a fresh copy on each call.
   */
  public byte []getImageStream(){
    return (os == null) ? null : os.toByteArray() ;
  }
  
  public String getMIMEType() {
	  return mimeType;
  }

}

package com.obbelio.map.tools.annotation;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Annotation Command Dispatcher.
 *
 * See also AnnotationDescription.jsp.
 *
 */
public class CommandDispatcher
   extends AbstractCommandDispatcher
   implements ServerProtocolString {

   /** Logger. */
   private static final Log log = LogFactory.getLog(CommandDispatcher.class);

   /**
    * Constructor.
    *
    */
   public CommandDispatcher() {
		
   }

	/**
	 * The dispatcher job.
	 * @throws ServletException servlet error
	 * @throws IOException input output error
	 */
   public void execute() throws ServletException, IOException  {
		// IOException and ServletException pass through unchanged; any other Throwable is wrapped.
		try {
			super.execute();
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		} catch (Throwable t) {
			throw new ServletException("AnnotationDispatcher.execute", t);
		}
   }

   /**
    * Reset not to be used in annotation.
    */
   public void reset() {
      // not to be used in annotation
   }

	/**
	 * Return if ready to call the execute method.
	 * @return true
	 */
   public boolean isReadyToCallExecute() {
      // No precondition; execute may always be called.
      return true;
   }

   /**
    * Process the create annotation command.
    * @throws Exception exception
    */
   public void processCreateAnnotationCommand ()	throws	Exception {
          	
      // Converts the clicked screen position to long/lat, then either removes the checked
      // annotations or adds one labelled with "description". It forwards to the end page on success.
      // Failures while adding or removing are logged and rethrown.
      String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
      MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, getRequest().getSession());

	    // keep in memory the coordinate system in order to
	    // convert the screen position in long/lat
	    CoordSys prevCoord = mapWrapper.getMapJ().getNumericCoordSys();
	    mapWrapper.getMapJ().getDistanceUnits();
	    mapWrapper.getMapJ().setNumericCoordSys(CoordSys.longLatDatumless);

	    // get the symbol stuff
      String mouse_X = getRequest().getParameter("mouseX");
      String mouse_Y = getRequest().getParameter("mouseY");
      String label = getRequest().getParameter("description");      
      String mapBasicSymbol = mapWrapper.getWorkspace().getProperty("annotationTool.symbol");
      Rendition symbolRendition = RenditionUtil.
                    createRendition(mapBasicSymbol, mapWrapper.getWorkspace().getScreenResolution());

      //transform screen coord to the geo coord
      double x = new Double(mouse_X).doubleValue();
      double y = new Double(mouse_Y).doubleValue();
      DoublePoint dpx = new DoublePoint(x, y);

      // Must run while the numeric system is long/lat so dpx comes out in long/lat; the restore
      // follows it.
      dpx = mapWrapper.getMapJ().transformScreenToNumeric(dpx);

	    // put back the numeric coord to his prev val
	    mapWrapper.getMapJ().setNumericCoordSys(prevCoord);

      try {
        // The condition holds for any substring of "on": "on", "o", "n" or an empty value.
        String deleteAll = getRequest().getParameter("deletAll");
        if (deleteAll != null && "on".indexOf(deleteAll) != -1) {
          AnnotationUtil.removeAnnotation(mapWrapper, getRequest());
        } else {
          // No label rendition is passed.
          AnnotationUtil.addAnnotation(mapWrapper, dpx.x, dpx.y, symbolRendition, label,null);
        }

      } catch (Exception e) {
        log.error("", e);
        throw e;
      }
      String path = "/ui/base/annotation/EndAnnotationDescription.jsp";
      forward(path);
   }

   /**
    * Delete all annotations.
    * @param mapWrapper the mapWrapper object wrapping core MapInfo objects.
    * @throws Exception exception
    */
   private void deleteAll(MapWrapper mapWrapper) throws Exception {
      // Removes every feature but leaves the annotation layer in place.
      FeatureLayer anotation = mapWrapper.getAnnotationLayer();
      FeatureSet fs = null;
      Vector vector = new Vector();
      for (int i = 0; i < anotation.getTableInfo().getColumnCount(); i++) {
         vector.add(anotation.getTableInfo().getColumnName(i));
      }
      try {
         QueryParams qp = new QueryParams(QueryParams.EMPTY_PARAMS);
         qp.setSearchType(SearchType.entire);
         fs = anotation.searchAll(vector, qp);
         Feature f;
         while ((f = fs.getNextFeature()) != null) {
            mapWrapper.getAnnotationLayer().removeFeature(f.getPrimaryKey());
         }
      } finally {
         if (fs != null) {
            fs.dispose();
         }
      }
      mapWrapper.incModifCount();
   }

   /**
    * @param mapInstanceKey the map instance key.
    * @return the map wrapper from the mapInstanceKey.
    * @throws Exception if something is wrong.
    */
   public MapWrapper getMapWrapper(String mapInstanceKey) throws Exception {
      return MapStore.getMapWrapper(mapInstanceKey, getRequest().getSession());
   }

   /**
    * Process the AnnotationCommand command.
    * @throws Exception exception
    */
   public void processAnnotationCommand () throws	Exception {
      FeatureSet fs = null;
      try {
    	 // Same redirect as the annotation tool action, built from the image-button click fields
    	 // mapimage.x and mapimage.y. Errors are logged and rethrown.
    	 String mapInstanceKey = getRequest().getParameter("mapInstanceKey");
         getRequest().setAttribute("mapInstanceKey",mapInstanceKey);

         String x = getRequest().getParameter("mapimage.x");
         String y = getRequest().getParameter("mapimage.y");
         MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey,getRequest().getSession());
         MapJ mapJ = mapWrapper.getMapJ();
         // Bounds read below are in the display coordinate system because it is set as the numeric
         // one here.
         mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
         mapJ.setBounds(mapJ.getBounds());

         DoubleRect bbox = mapJ.getBounds();
         DoubleRect widthHeight = mapJ.getDeviceBounds();
         StringBuffer sb = new StringBuffer(128);
         sb.append("?mouseX=" + encodeParam(x));
         sb.append("&mouseY=" + encodeParam(y) );
         sb.append("&mapInstanceKey=" + encodeParam(mapInstanceKey) );
         sb.append("&xmin=" + bbox.xmin);
         sb.append("&ymin=" + bbox.ymin);
         sb.append("&xmax=" + bbox.xmax);
         sb.append("&ymax=" + bbox.ymax);
         sb.append("&width=" + widthHeight.width());
         sb.append("&height=" + widthHeight.height());
         String path = "/ui/base/annotation/AnnotationDescription.jsp";
         // sendRedirect treats a leading "/" as relative to the server root, so the context path
         // is prepended.
         String url = getRequest().getContextPath()+path+sb.toString();
         getResponse().sendRedirect(url);

      } catch (Exception e) {
         log.error(e);
         throw e;
      } finally {
         try {
            if (fs!=null) {
               fs.dispose();
            }
         } catch (Exception e) {
           // ignored
         }
      }
   }

   /**
    * @param value a query parameter value.
    * @return the value encoded for use in a URL query string.
    * @throws UnsupportedEncodingException if UTF-8 is not supported.
    */
   private static String encodeParam(String value) throws UnsupportedEncodingException {
      // String.valueOf makes a null value the text "null".
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
   }
}

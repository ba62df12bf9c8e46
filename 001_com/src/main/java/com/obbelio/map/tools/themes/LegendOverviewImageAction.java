/*
 * Serves a legend image for the theme being edited in the session. The action locks the user's map
 * and copies the theme's layer, table, feature layer and query builder into a throwaway workspace
 * and MapWrapper. It runs the builder that matches the theme type on that copy, so the live map is
 * not rebuilt. It then renders the theme's cartographic legend as a GIF into the response and
 * caches those bytes in the session. If any step of building or rendering fails, the last cached
 * image is written instead.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.loader.BarChartThemeBuilder;
import com.obbelio.map.loader.GradSymbolBuilder;
import com.obbelio.map.loader.IndividualValueBuilder;
import com.obbelio.map.loader.PieChartThemeBuilder;
import com.obbelio.map.loader.RangedThemeBuilder;
import com.obbelio.map.loader.ThematicBuilder;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.Zoom;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.themes.server.ThematicInfos;
import com.obbelio.map.util.ComponentUtil;
import com.obbelio.map.util.LegendUtils;
import com.obbelio.util.ImageEncoder;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.legend.CartographicLegend;
import com.zalberio.mapj.FeatureLayer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LegendOverviewImageAction extends Action
{
	private static final Log log = LogFactory.getLog(LegendOverviewImageAction.class);

	/**
	 * Static counter appended to the legend title to name each outputImage call; the first render
	 * uses 2000, the next 2001, and so on.
	 */
	static int count = 2000;

	/**
	 * Returns null because the image is written straight into the response.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		try 
		{
			// Both session attributes must already be set; a null themeInfos fails at the next
			// call and is wrapped into a ServletException by the outer catch.
			ThematicInfos themeInfos = (ThematicInfos)request.getSession().getAttribute("thematicInfos");
			ThemeLayer theme = (ThemeLayer)request.getSession().getAttribute("currentTheme");
			MapWrapper mapWrapper = null;
			try 
			{
				mapWrapper = MapStore.getMapWrapper(themeInfos.getMapInstanceKey(), request.getSession());
			} catch (UnauthorizedException e) 
			{
				throw new ServletException(e);
			}

			// Holding the wrapper's lock stops other requests from changing its workspace and MapJ
			// while they are being read and copied.
			synchronized (mapWrapper) 
			{
				// The layer is cloned so that the copy's geoset gets its own layer object.
				LayerInterface li = (LayerInterface) (mapWrapper.getWorkspace().getGeoset().findLayerByID(themeInfos.getLayerID())).clone();
				// MapJ layers are looked up by the layer ID as a string.
				FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(li.getLayerID()+"");
				try 
				{
					//Create a new wrapper with the art layer in it
					Workspace workspace = getBaseWorkspace(mapWrapper.getWorkspace().getKey());
					MapWrapper copy = new MapWrapper();
					copy.setAttribute("preferredLocale", request.getSession().getAttribute("preferredLocale"));
					copy.setWorkspace(workspace);

					workspace.addTable(li.getName(), mapWrapper.getWorkspace().getTable(li.getName()));
					workspace.getGeoset().addNewLayer(li);
					workspace.getGeoset().addNewThemeToTable(li.getLayerID()+"", theme);

					//qbuilder
					copy.getMapJ().getLayers().addLayer(layer.getDataProviderRef(), layer.getTableDescHelper(), li.getLayerID()+"");
					// For annotation layers, every feature is copied in as well; index 0 is taken
					// to be the layer just added.
					if (layer.isAnnotationLayer()) {
						processAnnotation(layer, (FeatureLayer) copy.getMapJ().getLayers().get(0));
					}
					((FeatureLayer) copy.getMapJ().getLayers().get(0)).setQueryBuilder(layer.getQueryBuilder());

					// For a theme type that getThematicBuilder does not handle, it returns null
					// and this call throws, which sends control to the fallback image below.
					getThematicBuilder(copy, theme).build();

					//Render the Legend.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					try 
					{
						CartographicLegend legend = (CartographicLegend) theme.getCartoLegendObject();
						toStream(legend, baos, "image/gif");
					} finally 
					{
						// Closing a ByteArrayOutputStream has no effect, so toByteArray still
						// works afterwards.
						baos.close();
					}

					OutputStream os = response.getOutputStream();
					byte[] bytes = baos.toByteArray();
					os.write(bytes);

					// Cached so that a later failed render can replay this image.
					request.getSession().setAttribute("theme.lastValidLegend", baos.toByteArray());

				} catch (Exception e) 
				{
					// Failures are logged and not rethrown; if nothing is cached yet, no bytes are
					// written and the request still ends normally.
					log.error(e);

					if (request.getSession().getAttribute("theme.lastValidLegend") != null)
					{
						byte[] buf = (byte[])request.getSession().getAttribute("theme.lastValidLegend");
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						try 
						{
							baos.write(buf, 0, buf.length);
							baos.writeTo(response.getOutputStream());
						} finally 
						{
							baos.close();
						}
					} 
				}
			}
		} catch (Exception e)
		{
			log.error(e);
			// An existing ServletException is rethrown as is, and any other exception is wrapped
			// in one.
			throw (e instanceof ServletException) ? (ServletException) e : new ServletException(e);
		}

		return null;
	}

	/**
	 * Reads every column of every feature in the source layer and adds that feature set to the
	 * copy; the set is disposed even if adding fails.
	 */
	private void processAnnotation(FeatureLayer layer, FeatureLayer copy) throws Exception {
		TableInfo info = layer.getTableInfo();
		Vector vector = new Vector();

		for (int i = 0; i < info.getColumnCount(); i++) {
			vector.addElement(info.getColumnName(i));
		}

		FeatureSet fs = layer.searchAll(vector, QueryParams.m_defaultQP);
		try {
			copy.addFeatureSet(fs);
		} finally {
			fs.dispose();
		}
	}

	/**
	 * Builds an empty workspace with a fixed coordinate system, center (0,0) and a 1 mi zoom, and
	 * gives it the live workspace's key.
	 */
	private Workspace getBaseWorkspace(String key) {
		Workspace workspace = ServerWorkspaceFactory.create();
		workspace.setGeoset(new Geoset(""));
		workspace.getGeoset().setCoordSys("CoordSys Earth Projection 1, 0");
		workspace.getGeoset().setCenter(0, 0);
		workspace.getGeoset().setZoom(new Zoom(1, "mi"));
		workspace.setKey(key);

		return workspace;
	}

	/**
	 * Chooses the builder by the theme's runtime type and returns null for any type not listed.
	 */
	private ThematicBuilder getThematicBuilder(MapWrapper copy, ThemeLayer theme) {
		if (theme instanceof BarChartTheme) {
			return new BarChartThemeBuilder(copy, (BarChartTheme)theme);
		} else if (theme instanceof PieChartTheme) {
			return new PieChartThemeBuilder(copy, (PieChartTheme)theme);
		} else if (theme instanceof GradSymbol) {
			return new GradSymbolBuilder(copy, (GradSymbol)theme);
		} else if (theme instanceof IndividualValue) {
			return new IndividualValueBuilder(copy, (IndividualValue)theme);
		} else if (theme instanceof RangedTheme) {
			return new RangedThemeBuilder(copy, (RangedTheme)theme);
		}

		return null;
	}

	/**
	 * Renders a legend as an image to a stream.
	 *
	 * @param legend
	 * @param out
	 * @param mimeType
	 * @throws Exception
	 */
	 public static void toStream(CartographicLegend legend, OutputStream out, String mimeType) throws Exception {
		 BufferedImage image = null;
		 Graphics g = null;

		 try {
			 Dimension size = legend.getSize();
			 log.info("legend[2] size: " + legend.getPreferredSize());
			 // The first image uses the legend's own size, and the custom-panel branch below
			 // replaces it.
			 image  = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			 g = image.getGraphics();

			// A first child named CustomLegendPanel is resized and painted alone on a white fill;
			// every other legend is drawn whole with printAll.
			if (legend.getComponent(0).getName() != null && legend.getComponent(0).getName().equals("CustomLegendPanel")) {
				size = LegendUtils.resizeLegend(legend.getComponent(0));
				image  = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
				g = image.getGraphics();
				((Graphics2D)g).setBackground(Color.WHITE);
				g.drawRect(0, 0, size.width, size.height);
				g.fillRect(0, 0, size.width, size.height);

				legend.getComponent(0).paint(g);
			 } else {
				 legend.printAll(g);
			 }

			 log.info(legend.getTitle() + " size: " + legend.getPreferredSize());
			 // Post-increment, so this call's name uses the current count, for example title +
			 // "2000", before the counter moves on.
			 ComponentUtil.outputImage(new int[] {size.width, size.height, 0, 0}, image, (legend.getTitle() + (count++)));

			 ImageEncoder imageEncoder = new ImageEncoder(mimeType);
			 // The encoding format follows mimeType; execute passes image/gif.
			 imageEncoder.encode(image, out);
		 } finally {
			 // Releases the last image and graphics created, on both success and failure.
			 if (image != null) {
				 image.flush();
			 }

			 if (g != null) {
				 g.dispose();
			 }
		 }
	 }
}

/* Stand-in for the mapping engine: the renderer that draws a map in this process. It draws the
 * visible layers' lines, regions and points, each with its feature's rendition as the layer's
 * themes change it, through the graphics of com.zalberio.graphics.StackGraphics, into the
 * graphics it is given; no labels. */
package com.zalberio.graphics;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.IndividualValueTheme;
import com.zalberio.theme.RangedTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.Rendering;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class LocalRenderer implements Renderer
{
	/** The graphics implementation, the project's own class in this package. */
	private static final String GRAPHICS_CLASS = "com.zalberio.graphics.StackGraphics";

	private Graphics2D m_graphics;

	public LocalRenderer()
	{
	}

	public LocalRenderer(Graphics2D graphics)
	{
		m_graphics = graphics;
	}

	public LocalRenderer(BufferedImage image)
	{
		m_graphics = image.createGraphics();
	}

	public Graphics getGraphics()
	{
		return m_graphics;
	}

	public void setGraphics(Graphics2D graphics)
	{
		m_graphics = graphics;
	}

	public void render(ImageRequestComposer composer) throws Exception
	{
		render(composer.build());
	}

	public void render(Element request) throws Exception
	{
		if (!(request instanceof ImageRequestComposer.MapRequestElement))
			throw new IllegalArgumentException("Not a request built by ImageRequestComposer");
		if (m_graphics == null)
			throw new IllegalStateException("No graphics to render into");
		MapJ map = ((ImageRequestComposer.MapRequestElement) request).getMapJ();
		Element imageRequest = request.getChild("MapImageRequest");
		Element mapBounds = imageRequest.getChild("MapBounds");
		DoubleRect bounds = MapCommonElements.getMapBounds(mapBounds);
		String coordSys = mapBounds.getAttributeValue("CoordSys");
		CoordTransform toDisplay = coordSys == null ? null
			: new CoordTransform(map.getNumericCoordSys(), CoordSys.createFromMapBasic(coordSys));
		if (toDisplay != null && toDisplay.isIdentity())
			toDisplay = null;
		Element size = imageRequest.getChild("ImageSize");
		int width = Integer.parseInt(size.getAttributeValue("Width"));
		int height = Integer.parseInt(size.getAttributeValue("Height"));
		Rendering rendering = Rendering.valueOf(imageRequest.getAttributeValue("Rendering"));
		double transparency = Double.parseDouble(imageRequest.getAttributeValue("Transparency"));
		String background = imageRequest.getChildText("BackgroundColor");

		AbstractMapGraphics graphics = (AbstractMapGraphics) Class.forName(GRAPHICS_CLASS)
			.getConstructor(RenditionStack.class, Graphics2D.class)
			.newInstance(new RenditionStack(), m_graphics);
		try
		{
			graphics.setRendering(rendering);
			Rendering used = rendering == Rendering.DEFAULT ? AbstractMapGraphics.DEFAULT_RENDERING : rendering;
			m_graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, used == Rendering.QUALITY
				? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			DoubleRect numericBounds = new DoubleRect(bounds);
			if (toDisplay != null)
				toDisplay.inverse(numericBounds);
			double metersPerPixel = map.getZoom() * map.getDistanceUnits().getMeters()
				* numericBounds.width() / map.getBounds().width() / width;
			if (metersPerPixel > 0)
				graphics.setMetersPerPixel(new LinearUnit("pixel", "px", metersPerPixel));

			int alpha = (int) Math.round(Math.max(0.0, Math.min(1.0, transparency)) * 255);
			Color color = background == null ? new Color(0, 0, 0, 0)
				: new Color((Integer.parseInt(background, 16) & 0xFFFFFF) | (alpha << 24), true);
			graphics.setBackground(color, width, height);

			Transform transform = new Transform(toDisplay, bounds, width, height);
			Layers layers = map.getLayers();
			// the first layer is the top one, so it is drawn last
			for (int i = layers.size() - 1; i >= 0; --i)
			{
				FeatureLayer layer = layers.get(i);
				if (layer.isEnabled() && layer.isVisibleAtCurrentZoom())
					drawLayer(graphics, layer, map, numericBounds, transform);
			}
			graphics.drawEvalWaterMark(new DoubleRect(0, 0, width, height));
		}
		finally
		{
			graphics.dispose();
		}
	}

	private void drawLayer(AbstractMapGraphics graphics, FeatureLayer layer, MapJ map, DoubleRect bounds,
		Transform transform) throws Exception
	{
		List<Theme> themes = new ArrayList<Theme>();
		List<String> columns = new ArrayList<String>();
		ThemeList themeList = layer.getThemeList();
		for (int t = 0; themeList != null && t < themeList.size(); ++t)
		{
			Theme theme = themeList.elementAt(t);
			if (!theme.isEnabled() || !isVisibleAtZoom(theme, map))
				continue;
			// the first theme is the top one, so it is merged last
			themes.add(0, theme);
			String column = theme instanceof RangedTheme ? ((RangedTheme) theme).getColumn()
				: theme instanceof IndividualValueTheme ? ((IndividualValueTheme) theme).getColumn() : null;
			if (column != null && !columns.contains(column))
				columns.add(column);
		}
		FeatureSet featureSet = layer.searchWithinRectangle(columns, bounds, QueryParams.GEOM_AND_RENDITION_PARAMS);
		try
		{
			Rendition tableRendition = featureSet.getRendition();
			Feature feature;
			while ((feature = featureSet.getNextFeature()) != null)
			{
				Geometry geometry = feature.getGeometry();
				if (geometry == null)
					continue;
				Rendition rendition = new RenditionImpl(tableRendition);
				rendition.merge(feature.getRendition(), true);
				for (Theme theme : themes)
					rendition.merge(theme.lookup(feature, featureSet.getTableInfo()), true);
				drawGeometry(graphics, geometry, rendition, transform);
			}
		}
		finally
		{
			featureSet.dispose();
		}
	}

	private static boolean isVisibleAtZoom(Theme theme, MapJ map)
	{
		if (!theme.isZoom())
			return true;
		LinearUnit unit = map.getDistanceUnits();
		double zoom = map.getZoom();
		return (theme.getZoomMin() == null || zoom >= theme.getZoomMin().getScalarValue(unit))
			&& (theme.getZoomMax() == null || zoom <= theme.getZoomMax().getScalarValue(unit));
	}

	private void drawGeometry(AbstractMapGraphics graphics, Geometry geometry, Rendition rendition,
		Transform transform) throws Exception
	{
		if (geometry instanceof PointGeometry)
		{
			DoublePoint point = transform.apply(((PointGeometry) geometry).getPoint(null));
			graphics.drawSymbol(m_graphics, point.x, point.y, rendition, graphics.getDeferOverlayImages());
		}
		else if (geometry instanceof VectorGeometry)
		{
			VectorGeometry vector = (VectorGeometry) geometry;
			vector.rewind();
			List<double[]> parts = new ArrayList<double[]>();
			PointList pointList;
			while ((pointList = vector.getNextPointList()) != null)
			{
				int count = pointList.getPointCount();
				double[] xy = new double[count * 2];
				pointList.getNextPoints(xy, 0, count);
				transform.apply(xy, count);
				parts.add(xy);
			}
			graphics.pushLayerRendition(null, rendition);
			try
			{
				if (geometry.getType() == Geometry.TYPE_REGION)
					graphics.fillAndDrawShape(new ClippedShape(parts, true));
				else
					graphics.drawShape(new ClippedShape(parts, false));
			}
			finally
			{
				graphics.popLayerRendition();
			}
		}
	}

	/**
	 * From the map's numeric coordinates to the display coordinate system of the request, then to
	 * device pixels (y downwards).
	 */
	private static final class Transform
	{
		private final CoordTransform m_toDisplay;
		private final DoubleRect m_bounds;
		private final double m_scaleX, m_scaleY;

		Transform(CoordTransform toDisplay, DoubleRect bounds, int width, int height)
		{
			m_toDisplay = toDisplay;
			m_bounds = bounds;
			m_scaleX = width / bounds.width();
			m_scaleY = height / bounds.height();
		}

		void apply(double[] xy, int count)
		{
			if (m_toDisplay != null)
				m_toDisplay.forward(xy, count);
			for (int i = 0; i < count; ++i)
			{
				xy[2 * i] = (xy[2 * i] - m_bounds.xmin) * m_scaleX;
				xy[2 * i + 1] = (m_bounds.ymax - xy[2 * i + 1]) * m_scaleY;
			}
		}

		DoublePoint apply(DoublePoint point)
		{
			double[] xy = {point.x, point.y};
			apply(xy, 1);
			return new DoublePoint(xy[0], xy[1]);
		}
	}
}

/* Stand-in for the mapping engine: composes the request for an image of a map. The request is
 * XML (the map's bounds in its display coordinate system, the image size, type, colours and
 * quality) and its root also carries the
 * map itself, whose layers the renderer draws. */
package com.zalberio.xmlprot.mxtj;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

import java.awt.Color;

import org.jdom.Element;

public class ImageRequestComposer
{
	private final MapJ m_map;
	private final int m_numColors;
	private final Color m_background;
	private final String m_mimeType;
	private double m_transparency = 1.0;
	private Rendering m_rendering = Rendering.DEFAULT;

	/** The root of a built request; it carries the map the request is for. */
	public static final class MapRequestElement extends Element
	{
		private final transient MapJ m_map;

		private MapRequestElement(MapJ map)
		{
			super("MapRequest");
			m_map = map;
		}

		public MapJ getMapJ()
		{
			return m_map;
		}
	}

	private ImageRequestComposer(MapJ map, int numColors, Color background, String mimeType)
	{
		m_map = map;
		m_numColors = numColors;
		m_background = background;
		m_mimeType = mimeType;
	}

	/**
	 * @param numColors the number of colours of the image
	 * @param background the background colour, or null for a transparent background
	 * @param mimeType the image type, such as image/png
	 */
	public static ImageRequestComposer create(MapJ map, int numColors, Color background, String mimeType)
	{
		return new ImageRequestComposer(map, numColors, background, mimeType);
	}

	/** The opacity of the background, from 0 (transparent) to 1. */
	public void setTransparency(double transparency)
	{
		m_transparency = transparency;
	}

	public void setRendering(Rendering rendering)
	{
		m_rendering = rendering;
	}

	public Element build() throws Exception
	{
		DoubleRect device = m_map.getDeviceBounds();
		Element request = new Element("MapImageRequest");
		request.setAttribute("MimeType", m_mimeType);
		request.setAttribute("NumColors", Integer.toString(m_numColors));
		request.setAttribute("Transparency", Double.toString(m_transparency));
		request.setAttribute("Rendering", m_rendering.name());
		DoubleRect bounds = new DoubleRect(m_map.getBounds());
		if (!m_map.getNumericCoordSys().equivalent(m_map.getDisplayCoordSys()))
			new CoordTransform(m_map.getNumericCoordSys(), m_map.getDisplayCoordSys()).forward(bounds);
		request.addContent(MapCommonElements.createMapBounds(bounds, m_map.getDisplayCoordSys()));
		Element size = new Element("ImageSize");
		size.setAttribute("Width", Integer.toString((int) device.width()));
		size.setAttribute("Height", Integer.toString((int) device.height()));
		request.addContent(size);
		if (m_background != null)
		{
			Element background = new Element("BackgroundColor");
			background.setText(Integer.toHexString(m_background.getRGB() & 0xFFFFFF));
			request.addContent(background);
		}
		MapRequestElement root = new MapRequestElement(m_map);
		root.addContent(request);
		return root;
	}
}

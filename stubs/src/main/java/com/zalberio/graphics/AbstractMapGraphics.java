/* Stand-in for the mapping engine: the base of the graphics a renderer draws a map with. It keeps
 * the rendition stack, the rendering quality and the map scale, and resolves rendition values:
 * from the given rendition, else from the stack (when none is given), else the property's default. */
package com.zalberio.graphics;

import com.zalberio.graphics.text.FontCache;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Size;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.Overlay;
import com.zalberio.xmlprot.mxtj.Rendering;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractMapGraphics
{
	/** What Rendering.DEFAULT stands for. */
	public static final Rendering DEFAULT_RENDERING = Rendering.SPEED;

	private final RenditionStack m_renditionStack;
	private Rendering m_rendering = Rendering.DEFAULT;
	private LinearUnit m_metersPerPixel;
	private final List<Overlay> m_overlays = new ArrayList<Overlay>();

	protected AbstractMapGraphics()
	{
		this(new RenditionStack());
	}

	protected AbstractMapGraphics(RenditionStack renditionStack)
	{
		m_renditionStack = renditionStack == null ? new RenditionStack() : renditionStack;
	}

	public void dispose()
	{
		m_overlays.clear();
	}

	// drawing, done by the implementation

	public abstract void drawShape(Shape shape) throws Exception;

	public abstract void fillAndDrawShape(Shape shape) throws Exception;

	public abstract void drawSymbol(Graphics2D graphics, double x, double y, Rendition rendition,
		boolean deferOverlay) throws Exception;

	public abstract void setBackground(Color color, double width, double height);

	public abstract void drawEvalWaterMark(DoubleRect rect);

	public abstract void pushLayerRendition(String stackMarker, Rendition rendition) throws Exception;

	public abstract void popLayerRendition();

	public abstract Map getFontAttributes(Rendition rendition);

	// the rendition stack

	public void pushRendition(Rendition rendition)
	{
		m_renditionStack.push(rendition);
	}

	public void popRendition()
	{
		m_renditionStack.pop();
	}

	/** The values in force on the stack, overridden by those of the given rendition. */
	public Rendition getMergedRenditions(Rendition rendition)
	{
		Rendition merged = m_renditionStack.getMergedRendition();
		merged.merge(rendition, true);
		return merged;
	}

	public Object getRenditionValue(Rendition.Property property, Rendition rendition)
	{
		Object value = rendition == null ? m_renditionStack.getValue(property) : rendition.getValue(property);
		return value == null ? property.getDefaultValue() : value;
	}

	public static Object getStaticRenditionValue(Rendition.Property property, Rendition rendition)
	{
		Object value = rendition == null ? null : rendition.getValue(property);
		return value == null ? property.getDefaultValue() : value;
	}

	public static Float getStaticRenditionFloat(Rendition.Property property, Rendition rendition)
	{
		Object value = getStaticRenditionValue(property, rendition);
		return value == null ? null : Float.valueOf(((Number) value).floatValue());
	}

	/** The font size in points: a plain number is points, a Distance is converted. */
	public static double getStaticFontSizeInPoints(Rendition rendition, LinearUnit metersPerPixel)
	{
		Object value = getStaticRenditionValue(Rendition.FONT_SIZE, rendition);
		if (value instanceof Distance)
			return convertDistanceToPoints((Distance) value, metersPerPixel);
		return ((Number) value).doubleValue();
	}

	/**
	 * A distance in points: a distance in points as it is, a ground distance through the map scale
	 * (metersPerPixel, a unit one pixel long), or as a paper length when there is no scale.
	 */
	public static float convertDistanceToPoints(Distance distance, LinearUnit metersPerPixel)
	{
		if (distance == null)
			return 0.0f;
		if (metersPerPixel == null || LinearUnit.point.equals(distance.getLinearUnit()))
			return (float) distance.getScalarValue(LinearUnit.point);
		return (float) distance.getScalarValue(metersPerPixel);
	}

	/** The Java font family for a rendition's font family. */
	public static String mapFontName(String fontFamily)
	{
		return fontFamily == null ? Font.SANS_SERIF : fontFamily;
	}

	// rendition values

	public Object getSymbolForeground(Rendition rendition)
	{
		return getRenditionValue(Rendition.SYMBOL_FOREGROUND, rendition);
	}

	public Object getSymbolBackground(Rendition rendition)
	{
		return getRenditionValue(Rendition.SYMBOL_BACKGROUND, rendition);
	}

	public Rendition.SymbolMode getSymbolMode(Rendition rendition)
	{
		return (Rendition.SymbolMode) getRenditionValue(Rendition.SYMBOL_MODE, rendition);
	}

	public String getSymbolString(Rendition rendition)
	{
		return (String) getRenditionValue(Rendition.SYMBOL_STRING, rendition);
	}

	public String getSymbolUrl(Rendition rendition)
	{
		return (String) getRenditionValue(Rendition.SYMBOL_URL, rendition);
	}

	public Rendition.SymbolShape getSymbolShape(Rendition rendition)
	{
		return (Rendition.SymbolShape) getRenditionValue(Rendition.SYMBOL_SHAPE, rendition);
	}

	public Size getSymbolSize(Rendition rendition)
	{
		return (Size) getRenditionValue(Rendition.SYMBOL_SIZE, rendition);
	}

	public AffineTransform getSymbolTransform(Rendition rendition)
	{
		return (AffineTransform) getRenditionValue(Rendition.SYMBOL_TRANSFORM, rendition);
	}

	public Object getFilterEffect(Rendition rendition)
	{
		return getRenditionValue(Rendition.FILTER_EFFECTS, rendition);
	}

	public Integer getTextDecorations(Rendition rendition)
	{
		Object value = getRenditionValue(Rendition.TEXT_DECORATIONS, rendition);
		return value == null ? null : Integer.valueOf(((Number) value).intValue());
	}

	public String getFontFamily(Rendition rendition)
	{
		return (String) getRenditionValue(Rendition.FONT_FAMILY, rendition);
	}

	public Map createFontAttributes(Rendition rendition)
	{
		return getFontAttributes(rendition);
	}

	public Font createFont(Rendition rendition)
	{
		return FontCache.getFont(getFontAttributes(rendition));
	}

	// settings

	public Rendering getRendering()
	{
		return m_rendering;
	}

	public void setRendering(Rendering rendering)
	{
		m_rendering = rendering == null ? Rendering.DEFAULT : rendering;
	}

	public LinearUnit getMetersPerPixel()
	{
		return m_metersPerPixel;
	}

	public void setMetersPerPixel(LinearUnit metersPerPixel)
	{
		m_metersPerPixel = metersPerPixel;
	}

	/** Overlay images are drawn at once, in feature order. */
	public boolean getDeferOverlayImages()
	{
		return false;
	}

	/** Keeps an overlay symbol to be drawn after everything else. */
	public void addOverlayImage(Overlay overlay)
	{
		m_overlays.add(overlay);
	}
}

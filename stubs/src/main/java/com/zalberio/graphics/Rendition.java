/* Stand-in for the mapping engine: a rendition, the set of drawing properties (stroke, fill,
 * symbol, font, ...) that a feature or label is drawn with, keyed by Property. Plain, shaped by
 * the project's callers. A property no rendition sets takes its default value: a layer without a
 * style is drawn with a black line, a white fill and a black dot as its symbol. */
package com.zalberio.graphics;

import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Rendition
{
	/** A rendition property: its name and the value a renderer uses when no rendition sets it. */
	public static final class Property
	{
		private final String m_name;
		private final Object m_defaultValue;

		private Property(String name, Object defaultValue)
		{
			m_name = name;
			m_defaultValue = defaultValue;
			ALL.add(this);
		}

		public String getName()
		{
			return m_name;
		}

		public Object getDefaultValue()
		{
			return m_defaultValue;
		}

		public static Property forName(String name)
		{
			for (Property p : ALL)
			{
				if (p.m_name.equals(name))
					return p;
			}
			return null;
		}

		public String toString()
		{
			return m_name;
		}
	}

	public enum SymbolMode { NONE, FONT, IMAGE, OVERLAY_IMAGE, SHAPE }

	public enum FilterEffects { NONE, BOX, HALO, OUTLINE }

	public enum ColorReplacmentMode { NONE, MAPXTREME, CUSTOMSYMBOL }

	public enum LineJoin { MITER, ROUND, BEVEL }

	public enum LineCap { BUTT, ROUND, SQUARE }

	public enum FontStyle { NORMAL, ITALIC }

	/** A symbol drawn along a line, at each vertex, with its own rendition. */
	public static class Marker
	{
		private final Rendition m_rendition;

		public Marker(Rendition rendition)
		{
			m_rendition = rendition;
		}

		public Rendition getRendition()
		{
			return m_rendition;
		}
	}

	/** A line drawn parallel to a stroke, offset by a number of pixels. */
	public static class ParallelLine
	{
		private final float m_offset;
		private final Rendition m_rendition;

		public ParallelLine(float offset, Rendition rendition)
		{
			m_offset = offset;
			m_rendition = rendition;
		}

		public float getOffset()
		{
			return m_offset;
		}

		public Rendition getRendition()
		{
			return m_rendition;
		}
	}

	/** A shape used as a symbol, filled and stroked with its own rendition. */
	public static class SymbolShape
	{
		private final Shape m_shape;
		private final Rendition m_rendition;

		public SymbolShape(Shape shape, Rendition rendition)
		{
			m_shape = shape;
			m_rendition = rendition;
		}

		public Shape getShape()
		{
			return m_shape;
		}

		public Rendition getRendition()
		{
			return m_rendition;
		}
	}

	private static final List<Property> ALL = new ArrayList<Property>();

	public static final float[] DASHARRAY_NONE = new float[0];
	public static final Marker[] MARKERARRAY_NONE = new Marker[0];
	public static final ParallelLine[] PARALLELARRAY_NONE = new ParallelLine[0];

	public static final Property FILL = new Property("fill", Color.WHITE);
	public static final Property FILL_OPACITY = new Property("fill-opacity", 1.0f);
	public static final Property STROKE = new Property("stroke", Color.BLACK);
	public static final Property STROKE_OPACITY = new Property("stroke-opacity", 1.0f);
	public static final Property STROKE_WIDTH = new Property("stroke-width", 1.0f);
	public static final Property STROKE_LINEJOIN = new Property("stroke-linejoin", LineJoin.MITER);
	public static final Property STROKE_LINECAP = new Property("stroke-linecap", LineCap.BUTT);
	public static final Property STROKE_MITERLIMIT = new Property("stroke-miterlimit", 4.0f);
	public static final Property STROKE_DASHARRAY = new Property("stroke-dasharray", DASHARRAY_NONE);
	public static final Property STROKE_DASHOFFSET = new Property("stroke-dashoffset", 0.0f);
	public static final Property STROKE_MARKERARRAY = new Property("marker-continuous", MARKERARRAY_NONE);
	public static final Property STROKE_PARALLELARRAY = new Property("parallel-line", PARALLELARRAY_NONE);
	public static final Property FONT_FAMILY = new Property("font-family", "SansSerif");
	public static final Property FONT_SIZE = new Property("font-size", 12);
	public static final Property FONT_STYLE = new Property("font-style", FontStyle.NORMAL);
	public static final Property FONT_WEIGHT = new Property("font-weight", 1.0f);
	public static final Property TEXT_DECORATIONS = new Property("text-decorations", 0);
	public static final Property FILTER_EFFECTS = new Property("filter", FilterEffects.NONE);
	public static final Property SYMBOL_MODE = new Property("symbol-mode", SymbolMode.FONT);
	public static final Property SYMBOL_STRING = new Property("symbol-string", "\u25CF");
	public static final Property SYMBOL_URL = new Property("symbol-url", null);
	public static final Property SYMBOL_SHAPE = new Property("symbol-shape", null);
	public static final Property SYMBOL_SIZE = new Property("symbol-size", null);
	public static final Property SYMBOL_TRANSFORM = new Property("transform", new AffineTransform());
	public static final Property SYMBOL_FOREGROUND = new Property("symbol-foreground", Color.BLACK);
	public static final Property SYMBOL_FOREGROUND_OPACITY = new Property("symbol-foreground-opacity", 1.0f);
	public static final Property SYMBOL_BACKGROUND = new Property("symbol-background", null);
	public static final Property SYMBOL_BACKGROUND_OPACITY = new Property("symbol-background-opacity", 1.0f);
	public static final Property COLOR_REPLACEMENT_MODE = new Property("color-replacement-mode", ColorReplacmentMode.NONE);

	/** Every property, in declaration order. */
	public static List<Property> getProperties()
	{
		return Collections.unmodifiableList(ALL);
	}

	public abstract Object getValue(Property property);

	public abstract void setValue(Property property, Object value);

	public abstract Rendition getCopy();

	/** True when the rendition sets no property. */
	public abstract boolean isNull();

	public Float getFloat(Property property)
	{
		Object value = getValue(property);
		return value == null ? null : Float.valueOf(((Number) value).floatValue());
	}

	public Color getColor(Property property)
	{
		Object value = getValue(property);
		return value instanceof Color ? (Color) value : null;
	}

	public String getString(Property property)
	{
		Object value = getValue(property);
		return value == null ? null : value.toString();
	}

	public Integer getInteger(Property property)
	{
		Object value = getValue(property);
		if (value instanceof Distance)
			return Integer.valueOf((int) ((Distance) value).getScalarValue());
		return value == null ? null : Integer.valueOf(((Number) value).intValue());
	}

	/** A Distance value; a plain number is taken as points. */
	public Distance getDistance(Property property)
	{
		Object value = getValue(property);
		if (value instanceof Number)
			return new Distance(((Number) value).doubleValue(), LinearUnit.point);
		return (Distance) value;
	}

	/** Replaces every property by the given rendition's (all cleared for null). */
	public void set(Rendition rendition)
	{
		for (Property p : ALL)
		{
			setValue(p, rendition == null ? null : rendition.getValue(p));
		}
	}

	/** Copies the properties the given rendition sets, over this one's. */
	public void merge(Rendition rendition)
	{
		merge(rendition, true);
	}

	/**
	 * Copies the properties the given rendition sets; a property this rendition already sets is
	 * overwritten only when override is true.
	 */
	public void merge(Rendition rendition, boolean override)
	{
		if (rendition == null)
			return;
		for (Property p : ALL)
		{
			Object value = rendition.getValue(p);
			if (value != null && (override || getValue(p) == null))
				setValue(p, value);
		}
	}

	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof Rendition))
			return false;
		Rendition rhs = (Rendition) other;
		for (Property p : ALL)
		{
			if (!valueEquals(getValue(p), rhs.getValue(p)))
				return false;
		}
		return true;
	}

	public int hashCode()
	{
		int hash = 17;
		for (Property p : ALL)
		{
			Object value = getValue(p);
			hash = 37 * hash + (value == null ? 0 : value instanceof float[] ? Arrays.hashCode((float[]) value)
				: value instanceof Object[] ? Arrays.hashCode((Object[]) value) : value.hashCode());
		}
		return hash;
	}

	private static boolean valueEquals(Object a, Object b)
	{
		if (a instanceof float[] && b instanceof float[])
			return Arrays.equals((float[]) a, (float[]) b);
		if (a instanceof Object[] && b instanceof Object[])
			return Arrays.equals((Object[]) a, (Object[]) b);
		return a == null ? b == null : a.equals(b);
	}
}

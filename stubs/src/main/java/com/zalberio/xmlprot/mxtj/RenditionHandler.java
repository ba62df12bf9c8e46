/* Stand-in for the mapping engine: reads a rendition from its XML form, a style element whose
 * attributes are rendition properties by name (fill="#ff0000", stroke-width="2.0", ...), with an
 * optional image child (href) for an image symbol; a wrapping Style or rendition element may
 * surround it. */
package com.zalberio.xmlprot.mxtj;

import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Locale;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public final class RenditionHandler
{
	private RenditionHandler()
	{
	}

	public static Rendition createRendition(String definition) throws Exception
	{
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return createRendition(builder.build(new StringReader(definition)).getRootElement());
	}

	/** Reads the first style element found at or below the given element. */
	public static Rendition createRendition(Element element)
	{
		Element style = findStyle(element);
		Rendition rendition = new RenditionImpl();
		if (style == null)
			return rendition;
		for (Iterator it = style.getAttributes().iterator(); it.hasNext();)
		{
			Attribute attribute = (Attribute) it.next();
			Rendition.Property property = Rendition.Property.forName(attribute.getName());
			if (property != null)
				rendition.setValue(property, parseValue(property, attribute.getValue().trim()));
		}
		Element image = style.getChild("image");
		if (image != null && image.getAttributeValue("href") != null)
			rendition.setValue(Rendition.SYMBOL_URL, image.getAttributeValue("href"));
		return rendition;
	}

	private static Element findStyle(Element element)
	{
		if (element.getName().equals("style"))
			return element;
		for (Iterator it = element.getChildren().iterator(); it.hasNext();)
		{
			Element found = findStyle((Element) it.next());
			if (found != null)
				return found;
		}
		return null;
	}

	/** The value of a property from its text; null for "none" and for what can't be read. */
	static Object parseValue(Rendition.Property property, String text)
	{
		Object defaultValue = property.getDefaultValue();
		boolean none = text.equalsIgnoreCase("none");
		if (property == Rendition.FILL || property == Rendition.STROKE
			|| property == Rendition.SYMBOL_FOREGROUND || property == Rendition.SYMBOL_BACKGROUND)
			return none ? null : parseColor(text);
		if (property == Rendition.STROKE_DASHARRAY)
			return none ? Rendition.DASHARRAY_NONE : parseFloats(text);
		if (property == Rendition.STROKE_MARKERARRAY)
			return none ? Rendition.MARKERARRAY_NONE : null;
		if (property == Rendition.STROKE_PARALLELARRAY)
			return none ? Rendition.PARALLELARRAY_NONE : null;
		if (property == Rendition.SYMBOL_TRANSFORM)
			return parseTransform(text);
		if (property == Rendition.SYMBOL_SHAPE || property == Rendition.SYMBOL_SIZE)
			return null;
		if (defaultValue instanceof Enum)
		{
			String name = text.toUpperCase(Locale.ENGLISH).replace('-', '_');
			for (Object constant : defaultValue.getClass().getEnumConstants())
			{
				if (((Enum) constant).name().equals(name))
					return constant;
			}
			return null;
		}
		if (defaultValue instanceof Number)
			return Float.valueOf(text);
		return text;
	}

	/** A colour as #rrggbb, #rgb, silver or a colour name of java.awt.Color. */
	static Color parseColor(String text)
	{
		if (text.startsWith("#"))
		{
			String hex = text.substring(1);
			if (hex.length() == 3)
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			return new Color(Integer.parseInt(hex, 16));
		}
		String name = text.toLowerCase(Locale.ENGLISH);
		if (name.equals("silver"))
			return new Color(0xC0C0C0);
		try
		{
			return (Color) Color.class.getField(name).get(null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static float[] parseFloats(String text)
	{
		String[] parts = text.trim().split("[\\s,]+");
		float[] values = new float[parts.length];
		for (int i = 0; i < parts.length; ++i)
			values[i] = Float.parseFloat(parts[i]);
		return values;
	}

	/** matrix(a b c d e f), rotate(degrees), scale(x [y]) or translate(x [y]). */
	private static AffineTransform parseTransform(String text)
	{
		int open = text.indexOf('('), close = text.lastIndexOf(')');
		if (open < 0 || close < open)
			return null;
		String name = text.substring(0, open).trim();
		float[] v = parseFloats(text.substring(open + 1, close));
		if (name.equals("matrix") && v.length == 6)
			return new AffineTransform(v[0], v[1], v[2], v[3], v[4], v[5]);
		if (name.equals("rotate"))
			return AffineTransform.getRotateInstance(Math.toRadians(v[0]));
		if (name.equals("scale"))
			return AffineTransform.getScaleInstance(v[0], v.length > 1 ? v[1] : v[0]);
		if (name.equals("translate"))
			return AffineTransform.getTranslateInstance(v[0], v.length > 1 ? v[1] : 0);
		return null;
	}
}

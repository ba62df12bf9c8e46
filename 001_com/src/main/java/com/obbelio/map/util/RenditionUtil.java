package com.obbelio.map.util;

import com.obbelio.map.loader.PenRenditionBuilder;
import com.obbelio.map.loader.VisualDescriptionRenditionBuilder;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.MapUtils;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Builds renditions from MapBasic styles and from the objects of the workspace model, and converts
 * renditions to and from their XML form, e.g. Style, rendition, style elements nested:
 * {@code <Style><rendition><style font-family="Arial" symbol-foreground="red"><text>#</text>}
 * {@code </style></rendition></Style>}.
 * Each attribute of the style element is a rendition property by its name; colours are written
 * "#rrggbb" and read as such, as "#rgb" or by their HTML or java.awt.Color names; sizes of fonts
 * and symbols are in points; the symbol string is the text element; a pattern fill, a tile drawn
 * from a shape, is fill="url(#pat1)" with the symbol and the pattern beside the style element:
 * {@code <symbol id="sym1" symbol-mode="shape" ...><shape d="M 0.0 0.0 L 8.0 0.0 ..." fill="#ffff00"/>}
 * {@code </symbol><pattern id="pat1"><use href="#sym1"/></pattern>}. Malformed input throws
 * IllegalArgumentException.
 */
public class RenditionUtil {

	private static final List<String> COLOR_PROPERTIES = Arrays.asList(new String[] {
			"fill", "stroke", "symbol-foreground", "symbol-background"});

	private static final List<String> SIZE_PROPERTIES = Arrays.asList(new String[] {"font-size", "symbol-size"});

	/** The coordinates of each kind of segment of a path (PathIterator.SEG_*). */
	private static final int[] PATH_VALUES = {2, 2, 4, 6, 0};

	private static final Map<String, Color> COLOR_NAMES = new HashMap<String, Color>();

	static {
		String[] names = {"black", "000000", "white", "ffffff", "red", "ff0000", "lime", "00ff00", "green", "008000",
				"blue", "0000ff", "yellow", "ffff00", "aqua", "00ffff", "cyan", "00ffff", "fuchsia", "ff00ff",
				"magenta", "ff00ff", "silver", "c0c0c0", "gray", "808080", "grey", "808080", "maroon", "800000",
				"olive", "808000", "purple", "800080", "teal", "008080", "navy", "000080", "orange", "ffa500"};
		for (int i = 0; i < names.length; i += 2) {
			COLOR_NAMES.put(names[i], new Color(Integer.parseInt(names[i + 1], 16)));
		}
	}

	/**
	 * A rendition from a MapBasic style ("Pen (1,2,0) Brush (2,16777215)", "Symbol (35,255,12)",
	 * "Font (\"Arial\",1,10,0)", ...), sizes at the default screen resolution.
	 */
	public static Rendition createRendition(String mapBasic) {
		return createRendition(mapBasic, MapUtils.DEFAULT_RESOLUTION);
	}

	/**
	 * A rendition from a MapBasic style, with point sizes converted for the given screen
	 * resolution.
	 */
	public static Rendition createRendition(String mapBasic, int resolution) {
		if (mapBasic == null) {
			throw new IllegalArgumentException("No MapBasic style");
		}
		Brush brush = MapBasicStyleUtils.parseBrush(mapBasic);
		Line line = MapBasicStyleUtils.parseLine(mapBasic);
		Pen pen = MapBasicStyleUtils.parsePen(mapBasic);
		Symbol symbol = MapBasicStyleUtils.parseSymbol(mapBasic);
		Font font = MapBasicStyleUtils.parseFont(mapBasic);
		if (brush == null && line == null && pen == null && symbol == null && font == null) {
			throw new IllegalArgumentException("Not a MapBasic style: " + mapBasic);
		}
		Rendition rendition;
		try {
			rendition = new VisualDescriptionRenditionBuilder(resolution,
					new VisualDescription(brush, line, pen, symbol)).getRendition();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot build a rendition from: " + mapBasic, e);
		}
		if (font != null) {
			rendition.merge(createRendition(font, resolution));
		}
		return rendition;
	}

	/**
	 * The rendition of a region border or line drawn with this pen.
	 */
	public static Rendition createRendition(Pen pen) {
		Rendition rendition = new RenditionImpl();
		PenRenditionBuilder builder = new PenRenditionBuilder(MapUtils.DEFAULT_RESOLUTION);
		builder.setPen(pen);
		builder.setRendition(rendition);
		builder.build();
		return rendition;
	}

	/**
	 * The rendition of a text (a label) drawn with this font, at the default screen resolution.
	 */
	public static Rendition createRendition(Font font) {
		return createRendition(font, MapUtils.DEFAULT_RESOLUTION);
	}

	/**
	 * The rendition of a text (a label) drawn with this font, its size converted for the given
	 * screen resolution: family, size, colour, weight, italics, underline, and a halo, outline or
	 * box in the background colour.
	 */
	public static Rendition createRendition(Font font, int resolution) {
		Rendition rendition = new RenditionImpl();
		rendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
		rendition.setValue(Rendition.FONT_FAMILY, font.checkDescription(font.getDescription()));
		rendition.setValue(Rendition.FONT_SIZE,
				new Distance(MapUtils.transformFontSizeToPixels(resolution, font.getSize()), LinearUnit.point));
		rendition.setValue(Rendition.SYMBOL_FOREGROUND, new Color(font.getForecolor()));
		rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, new Float(1));
		rendition.setValue(Rendition.FONT_WEIGHT, new Float(font.isBold() ? 2.0f : 1.0f));
		rendition.setValue(Rendition.FONT_STYLE, font.isItalic() ? Rendition.FontStyle.ITALIC : Rendition.FontStyle.NORMAL);
		rendition.setValue(Rendition.TEXT_DECORATIONS, new Integer(font.isUnderline() ? 1 : 0));
		if (font.getRotation() != 0) {
			rendition.setValue(Rendition.SYMBOL_TRANSFORM, AffineTransform.getRotateInstance(Math.toRadians(-font.getRotation())));
		}
		Color background = font.getBackcolor() == -1 ? null : new Color(font.getBackcolor());
		if (font.isOutline()) {
			rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
			rendition.setValue(Rendition.SYMBOL_BACKGROUND, Color.BLACK);
		} else if (font.isHalo()) {
			rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
			rendition.setValue(Rendition.SYMBOL_BACKGROUND, background != null ? background : Color.WHITE);
		} else if (font.isBox()) {
			rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.BOX);
			rendition.setValue(Rendition.SYMBOL_BACKGROUND, background);
		} else {
			rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.NONE);
		}
		return rendition;
	}

	/**
	 * A rendition from its XML form, or null for null.
	 */
	public static Rendition create(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			return create(new SAXBuilder().build(new StringReader(xml)).getRootElement());
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a rendition: " + xml, e);
		}
	}

	/**
	 * A rendition from an element holding its XML form (the style element itself, or an element
	 * around it), or null for null.
	 */
	public static Rendition create(Element element) {
		if (element == null) {
			return null;
		}
		Element style = findStyle(element);
		if (style == null) {
			throw new IllegalArgumentException("No rendition style in element " + element.getName());
		}
		return read(style, style.getParent() != null ? style.getParent() : style);
	}

	/**
	 * The rendition of a style or symbol element: its attributes, its text and its shape. A paint
	 * url(#id) is the tile of the pattern of that id among the rendition element's children, the
	 * symbol it uses; an image symbol (a pattern of the engine's own images) has no form read here
	 * and is left out like the paints of formatValue.
	 */
	private static Rendition read(Element style, Element scope) {
		Rendition rendition = new RenditionImpl();
		for (Iterator it = style.getAttributes().iterator(); it.hasNext();) {
			Attribute attribute = (Attribute) it.next();
			if (attribute.getName().equals("id") || attribute.getName().equals("d")) {
				continue;
			}
			Rendition.Property property = Rendition.Property.forName(attribute.getName());
			if (property == null) {
				throw new IllegalArgumentException("Unknown rendition property: " + attribute.getName());
			}
			String text = attribute.getValue().trim();
			Object value = text.startsWith("url(") && COLOR_PROPERTIES.contains(property.getName())
					? pattern(scope, text.replaceAll("^url\\(#?|\\)$", "")) : parseValue(property, text);
			if (value != null) {
				rendition.setValue(property, value);
			}
		}
		Element text = style.getChild("text");
		if (text != null) {
			rendition.setValue(Rendition.SYMBOL_STRING, text.getText());
		}
		Element shape = style.getChild("shape");
		if (shape != null) {
			rendition.setValue(Rendition.SYMBOL_SHAPE, new Rendition.SymbolShape(parsePath(shape.getAttributeValue("d")), read(shape, scope)));
		}
		return rendition;
	}

	/** The tile of the pattern of the given id: the symbol of its use element, when drawn from a shape; else null. */
	private static Rendition pattern(Element scope, String id) {
		for (Iterator it = scope.getChildren("pattern").iterator(); it.hasNext();) {
			Element pattern = (Element) it.next();
			Element use = pattern.getChild("use");
			if (id.equals(pattern.getAttributeValue("id")) && use != null) {
				for (Iterator symbols = scope.getChildren("symbol").iterator(); symbols.hasNext();) {
					Element symbol = (Element) symbols.next();
					if (("#" + symbol.getAttributeValue("id")).equals(use.getAttributeValue("href")) && symbol.getChild("shape") != null) {
						return read(symbol, scope);
					}
				}
			}
		}
		return null;
	}

	/**
	 * The XML form of a rendition.
	 */
	public static String toXml(Rendition rendition) {
		return new XMLOutputter().outputString(toElement(rendition, "Style"));
	}

	/**
	 * The XML form of a rendition as an element, as the point layer definition stores it
	 * (TABStyle).
	 */
	public static Element toElement(Rendition rendition) {
		return toElement(rendition, "TABStyle");
	}

	private static Element toElement(Rendition rendition, String name) {
		Element renditionElement = new Element("rendition");
		Element style = new Element("style");
		renditionElement.addContent(style);
		write(rendition, style, renditionElement);
		Element element = new Element(name);
		element.addContent(renditionElement);
		return element;
	}

	/**
	 * Writes the rendition's values into the element (a style, symbol or shape): each as an
	 * attribute, the symbol string as a text element, the symbol shape as a shape element (its
	 * path d and its own rendition); a paint that is a rendition (a pattern's tile) as url(#patN),
	 * the tile as the symbol symN and the pattern patN that uses it, children of the rendition
	 * element.
	 */
	private static void write(Rendition rendition, Element element, Element renditionElement) {
		for (Iterator<Rendition.Property> it = Rendition.getProperties().iterator(); it.hasNext();) {
			Rendition.Property property = it.next();
			Object value = rendition.getValue(property);
			if (value == null) {
				continue;
			}
			if (property == Rendition.SYMBOL_STRING) {
				element.addContent(new Element("text").setText(value.toString()));
			} else if (value instanceof Rendition.SymbolShape) {
				Element shape = new Element("shape").setAttribute("d", formatPath(((Rendition.SymbolShape) value).getShape()));
				element.addContent(shape);
				write(((Rendition.SymbolShape) value).getRendition(), shape, renditionElement);
			} else if (value instanceof Rendition) {
				int n = renditionElement.getChildren("pattern").size() + 1;
				Element symbol = new Element("symbol").setAttribute("id", "sym" + n);
				renditionElement.addContent(symbol);
				renditionElement.addContent(new Element("pattern").setAttribute("id", "pat" + n)
						.addContent(new Element("use").setAttribute("href", "#sym" + n)));
				element.setAttribute(property.getName(), "url(#pat" + n + ")");
				write((Rendition) value, symbol, renditionElement);
			} else {
				String text = formatValue(property, value);
				if (text != null) {
					element.setAttribute(property.getName(), text);
				}
			}
		}
	}

	private static Element findStyle(Element element) {
		if (element.getName().equals("style")) {
			return element;
		}
		for (Iterator it = element.getChildren().iterator(); it.hasNext();) {
			Element found = findStyle((Element) it.next());
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The path of a shape as SVG writes it: M x y, L x y, Q x1 y1 x y, C x1 y1 x2 y2 x y, Z. */
	private static String formatPath(Shape shape) {
		StringBuffer sb = new StringBuffer();
		float[] xy = new float[6];
		for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(xy);
			sb.append(sb.length() > 0 ? " " : "").append("MLQCZ".charAt(type));
			for (int i = 0; i < PATH_VALUES[type]; i++) {
				sb.append(' ').append(xy[i]);
			}
		}
		return sb.toString();
	}

	private static Shape parsePath(String d) {
		Path2D.Float path = new Path2D.Float();
		String[] parts = d.trim().length() == 0 ? new String[0] : d.trim().split("\\s+");
		for (int i = 0; i < parts.length; i++) {
			int type = "MLQCZ".indexOf(parts[i]);
			if (type < 0 || i + PATH_VALUES[type] >= parts.length) {
				throw new IllegalArgumentException("Bad shape path: " + d);
			}
			float[] v = new float[6];
			for (int j = 0; j < PATH_VALUES[type]; j++) {
				v[j] = Float.parseFloat(parts[++i]);
			}
			if (type == PathIterator.SEG_MOVETO) {
				path.moveTo(v[0], v[1]);
			} else if (type == PathIterator.SEG_LINETO) {
				path.lineTo(v[0], v[1]);
			} else if (type == PathIterator.SEG_QUADTO) {
				path.quadTo(v[0], v[1], v[2], v[3]);
			} else if (type == PathIterator.SEG_CUBICTO) {
				path.curveTo(v[0], v[1], v[2], v[3], v[4], v[5]);
			} else {
				path.closePath();
			}
		}
		return path;
	}

	/**
	 * The text of a value, or null for a value that has no XML form (a gradient, markers).
	 */
	private static String formatValue(Rendition.Property property, Object value) {
		if (value instanceof Color) {
			return String.format("#%06x", Integer.valueOf(((Color) value).getRGB() & 0xffffff));
		} else if (value instanceof Distance) {
			return String.valueOf(((Distance) value).getScalarValue(LinearUnit.point));
		} else if (value instanceof Number || value instanceof String) {
			return value.toString();
		} else if (value instanceof Enum) {
			return ((Enum) value).name().toLowerCase(Locale.ENGLISH);
		} else if (value instanceof float[]) {
			float[] values = (float[]) value;
			if (values.length == 0) {
				return "none";
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < values.length; i++) {
				sb.append(i > 0 ? " " : "").append(values[i]);
			}
			return sb.toString();
		} else if (value instanceof Object[]) {
			return ((Object[]) value).length == 0 ? "none" : null;
		} else if (value instanceof AffineTransform) {
			double[] m = new double[6];
			((AffineTransform) value).getMatrix(m);
			return "matrix(" + m[0] + " " + m[1] + " " + m[2] + " " + m[3] + " " + m[4] + " " + m[5] + ")";
		}
		return null;
	}

	private static Object parseValue(Rendition.Property property, String text) {
		String name = property.getName();
		Object defaultValue = property.getDefaultValue();
		try {
			if (COLOR_PROPERTIES.contains(name)) {
				return parseColor(text);
			} else if (SIZE_PROPERTIES.contains(name)) {
				return new Distance(Double.parseDouble(text), LinearUnit.point);
			} else if (defaultValue instanceof Float) {
				return Float.valueOf(text);
			} else if (defaultValue instanceof Integer) {
				return Integer.valueOf(text);
			} else if (defaultValue instanceof Enum) {
				return Enum.valueOf(((Enum) defaultValue).getDeclaringClass(), text.toUpperCase(Locale.ENGLISH));
			} else if (defaultValue instanceof float[]) {
				if (text.equals("none")) {
					return Rendition.DASHARRAY_NONE;
				}
				String[] parts = text.split("[\\s,]+");
				float[] values = new float[parts.length];
				for (int i = 0; i < parts.length; i++) {
					values[i] = Float.parseFloat(parts[i]);
				}
				return values;
			} else if (defaultValue instanceof Object[]) {
				if (!text.equals("none")) {
					throw new IllegalArgumentException("Only \"none\" is read for " + name);
				}
				return defaultValue;
			} else if (defaultValue instanceof AffineTransform) {
				String[] parts = text.replaceAll("^matrix\\(|\\)$", "").trim().split("[\\s,]+");
				double[] m = new double[6];
				for (int i = 0; i < 6; i++) {
					m[i] = Double.parseDouble(parts[i]);
				}
				return new AffineTransform(m);
			} else if (property == Rendition.SYMBOL_SHAPE) {
				throw new IllegalArgumentException("A symbol shape has no XML form");
			}
			return text;
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Bad value for " + name + ": " + text, e);
		}
	}

	private static Color parseColor(String text) {
		String lower = text.toLowerCase(Locale.ENGLISH);
		if (lower.startsWith("#")) {
			String hex = lower.substring(1);
			if (hex.length() == 3) {
				hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
			}
			return new Color(Integer.parseInt(hex, 16));
		}
		Color color = COLOR_NAMES.get(lower);
		if (color == null) {
			try {
				color = (Color) Color.class.getField(lower).get(null);
			} catch (Exception e) {
				throw new IllegalArgumentException("Unknown colour: " + text);
			}
		}
		return color;
	}
}

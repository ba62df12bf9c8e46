/*
 * Draws map features onto a private copy of a Graphics2D, either wrapping a caller's Graphics2D or
 * one created from a BufferedImage. Stroke, fill, font, symbol and opacity values come from the
 * inherited rendition stack through getRenditionValue, which receives either null or a nested
 * rendition such as a marker's, a parallel line's or a symbol shape's. Public entry points for
 * shapes, points, labels, path text and multi-line text lead into shared helpers: setAlpha and
 * setPaint decide whether a fill or stroke happens at all, setStroke builds a BasicStroke, and
 * drawSymbol places font, image or shape symbols. Markers and parallel lines call back into
 * drawSymbol and drawShape. m_currentAlpha tracks the composite alpha of m_graphics, and symbol
 * images are read through one static cache shared by all instances.
 */
package com.zalberio.graphics;

import com.obbelio.util.Tools;
import com.zalberio.dp.MIRaster;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.graphics.image.JaiUtils;
import com.zalberio.graphics.text.FontCache;
import com.zalberio.graphics.text.MultiLineText;
import com.zalberio.graphics.text.TextPathLayout;
import com.zalberio.graphics.text.TextUtil;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Size;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.MathUtil;
import com.zalberio.util.Overlay;
import com.zalberio.util.PurgeableImageCache;
import com.zalberio.util.VMInfo;
import com.zalberio.xmlprot.mxtj.Rendering;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.media.jai.RenderedOp;
import javax.media.jai.iterator.RectIter;
import javax.media.jai.iterator.RectIterFactory;

// Draws shapes, symbols and text onto a Graphics2D using the values of a rendition stack.
public final class StackGraphics extends AbstractMapGraphics
{
	/**
	 * Constructor.
	 *
	 * @param image the given image to draw on.
	 */
	public StackGraphics(BufferedImage image)
	{
		// setGraphics keeps its own copy made with create(), so this temporary context can be
		// disposed straight away; the image is kept so draw(MIRaster) can paint into it directly.
		Graphics2D graphics = image.createGraphics();
		setGraphics(graphics);
		graphics.dispose();
		m_bufferedImg = image;
	}

	/**
	 * The caller keeps ownership of the given context; only a copy is used and later disposed.
	 * With no image, draw(MIRaster) paints through the copy.
	 */
	public StackGraphics(Graphics2D graphics)
	{
		setGraphics(graphics);
	}

	public StackGraphics(RenditionStack renditionStack, BufferedImage image)
	{
		// Unlike the one-argument constructors, this one hands the given stack to the superclass.
		super(renditionStack);
		Graphics2D graphics = image.createGraphics();
		setGraphics(graphics);
		graphics.dispose();
		m_bufferedImg = image;
	}

	public StackGraphics(RenditionStack renditionStack, Graphics2D graphics)
	{
		super(renditionStack);
		setGraphics(graphics);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// The image of an image-backed instance is flushed, and the copy is disposed in both cases.
		// m_graphics is cleared in both cases, so no drawing is possible afterwards.
		if (m_bufferedImg != null)
		{
			m_bufferedImg.flush(); 
			m_bufferedImg = null;
		}
		if (m_graphics != null)
		{
			m_graphics.dispose();
		}
		m_graphics = null;
	}

	private void setGraphics(Graphics2D graphics)
	{
		// On the first call m_graphics is still null, so nothing is disposed; a later call
		// disposes the earlier copy only when the instance is image-backed.
		if (m_graphics != null && m_bufferedImg != null)
		{
			m_graphics.dispose();
		}
		// The copy isolates transform, clip, composite and hint changes made here from the
		// caller's context.
		m_graphics = (Graphics2D) graphics.create();
		// SrcOver at full opacity matches the starting value 1.0 of m_currentAlpha, which setAlpha
		// relies on to skip redundant composite changes.
		m_graphics.setComposite(AlphaComposite.SrcOver);
		setRenderingHints(); // note: must be done after m_graphics is set
	}

	public void draw(MIRaster raster)
	{
		// Image-backed instances let the raster write into the image itself; otherwise it draws
		// through the graphics copy.
		if (m_bufferedImg != null)
		{
			raster.draw(m_bufferedImg);
		}
		else
		{
			raster.draw(m_graphics);
		}
	}

	// vector graphics methods

	public void drawPoint(double x, double y) throws Exception
	{
		// A null rendition means every value comes from the current stack.
		drawSymbol(m_graphics, x, y, null, getDeferOverlayImages());
	}

	public void drawShape(Shape shape) throws Exception
	{
		drawShape(m_graphics, shape, null, false);
	}

	public void fillShape(Shape shape) throws Exception
	{
		fillShape(m_graphics, shape, null);
	}

	public void fillAndDrawShape(Shape shape) throws Exception
	{
		// The fill goes first so the stroke lands on top of it; true makes each ring of a
		// ClippedShape a closed polygon.
		fillShape(m_graphics, shape, null);
		drawShape(m_graphics, shape, null, true);
	}

	private void fillShape(Graphics2D graphics, Shape shape, Rendition rendition) throws Exception
	{
		// setAlpha is evaluated first, so a missing or non-positive fill opacity skips the fill
		// before any paint is built; the shape doubles as the bounds for gradients.
		if (setAlpha(Rendition.FILL_OPACITY, rendition, graphics)
			&& setPaint(graphics, getRenditionValue(Rendition.FILL, rendition), shape))
		{
			graphics.fill(shape);
		}
	}

	private void drawShape(Graphics2D graphics, Shape shape, Rendition rendition, boolean isClosedShape) throws Exception
	{
		// Missing stroke opacity or stroke paint skips only the main stroke; markers and parallel
		// lines below are still handled.
		if (setAlpha(Rendition.STROKE_OPACITY, rendition, graphics)
			&& setPaint(graphics, getRenditionValue(Rendition.STROKE, rendition), shape))
		{
			setStroke(graphics, rendition);
			// a ClippedShape is drawn from its raw x/y int arrays
			if (shape instanceof ClippedShape)
			{
				ClippedShape clippedShape = (ClippedShape) shape;
				Object coords[] = clippedShape.getIntArray();
				if (isClosedShape)
				{
					// Entries come in pairs, an x array at i and its y array at i + 1, so a used
					// length of 4 draws two rings; computeRealIntArraySize on the x array gives
					// the number of points used in that ring.
					int lim = ClippedShape.computeRealIntArrayArraySize(coords);
					for (int i = 0; i < lim; i += 2)
					{
						int size = ClippedShape.computeRealIntArraySize((int[]) coords[i]);
						graphics.drawPolygon((int[]) coords[i], (int[]) coords[i + 1], size);
					}
				}
				else
				{
					int lim = ClippedShape.computeRealIntArrayArraySize(coords);
					for (int i = 0; i < lim; i += 2)
					{
						int size = ClippedShape.computeRealIntArraySize((int[])coords[i]);
						graphics.drawPolyline((int[])coords[i], (int[])coords[i+1], size);
					}
				}
				// The arrays are handed back only after every ring has been drawn.
				clippedShape.releaseIntArray(coords);
			}
			else
			{
				graphics.draw(shape);
			}
		}
		// Markers and parallels come from the same rendition as the stroke, and each carries a
		// nested rendition of its own.
		Rendition.Marker[] markerArray = (Rendition.Marker[])
			getRenditionValue(Rendition.STROKE_MARKERARRAY, rendition);
		if (markerArray != null && markerArray != Rendition.MARKERARRAY_NONE)
		{
			drawMarkers(graphics, shape, markerArray);
		}

		final Rendition.ParallelLine[] parallelLines = (Rendition.ParallelLine[])
		getRenditionValue(Rendition.STROKE_PARALLELARRAY, rendition);
		if (parallelLines != null && parallelLines != Rendition.PARALLELARRAY_NONE)
		{
			// Parallels go through drawShape again, so each parallel line can have its own markers
			// and parallels.
			drawParallels(graphics, shape, parallelLines, isClosedShape);
		}
	}

	// makes sure the bounds works for symbols with different modes.
	public Rectangle2D computeSymbolBounds() throws Exception
	{
		// A null rendition takes all symbol values from the stack.
		return computeSymbolBounds(m_graphics, null);
	}

	/** compute the bounds assuming a scale of 1. */
	private Rectangle2D computeRawSymbolBounds(Graphics2D graphics, Rendition rendition)
	throws Exception
	{
		// Each mode measures at a scale of 1 and ignores any symbol transform: font symbols use
		// the string bounds of the rendition's font, image symbols the pixel size of the image
		// placed at the origin, and shape symbols the shape's own bounds.
		Rectangle2D rawBounds;
		Rendition.SymbolMode symbolMode = getSymbolMode(rendition);
		if (symbolMode == Rendition.SymbolMode.FONT)
		{
			Font font = createFont(rendition);
			String symbol = getSymbolString(rendition);
			rawBounds = TextUtil.getStringBounds(font, graphics, symbol);
		}
		else if (symbolMode == Rendition.SymbolMode.IMAGE
			|| symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE)
		{
			String url = getSymbolUrl(rendition);
			BufferedImage image = getImage(url);
			rawBounds = new Rectangle2D.Float
			(0.0f, 0.0f, (float) image.getWidth(), (float) image.getHeight());
		}
		else if (symbolMode == Rendition.SymbolMode.SHAPE)
		{
			Rendition.SymbolShape symbolShape = getSymbolShape(rendition);
			Shape shape = symbolShape.getShape();
			// the union with the empty rectangle forces the origin into the bounds
			rawBounds = shape.getBounds2D().createUnion(EMPTY_RECT);
		}
		else
		{
			// NONE throws here; drawSymbol and drawMarkersOnPath both return before reaching this
			// point for NONE.
			if (symbolMode == Rendition.SymbolMode.NONE)
			{
				throw new RuntimeException("Unable to compute the bounds of a symbol of " +
										   "type Rendition.SymbolMode.NONE.");
			}
			throw new IllegalArgumentException("Unknown symbol mode: " + symbolMode);
		}
		return rawBounds;
	}

	public void drawString(TextLayout textLayout, String text, Rendition rendition,
		AffineTransform transform)
	{
		// The label transform is concatenated onto the current one and the previous transform is
		// restored in finally, even when drawing fails.
		Graphics2D graphics = m_graphics;
		AffineTransform previousTransform = graphics.getTransform();
		graphics.transform(transform);
		try
		{
			drawString(textLayout, graphics, rendition, text);
		}
		catch (Throwable t)
		{
			// Checked exceptions are wrapped because this public method declares none.
			throw new RuntimeException(t);
		}
		finally
		{
			graphics.setTransform(previousTransform);
		}
	}

	// draws text laid out along a path
	public void draw(TextPathLayout textLayout, String text, Rendition rendition) throws Exception
	{
		// Draws text that follows a path from its combined outline shape; OUTLINE is handled alone
		// and returns early, while BOX and HALO paint a background before the filled glyphs.
		Graphics2D graphics = m_graphics;
		// anti-aliasing is switched on for the outline effect and restored afterwards
		Object antiAliasingHint = graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								  RenderingHints.VALUE_ANTIALIAS_ON);

		// Only a value of exactly 1 counts as underline on this path.
		Integer textDecorations = getTextDecorations(rendition);
		boolean isUnderlineOn =
			textDecorations != null && textDecorations.intValue() == 1;
		Object filterEffect = getRenditionValue(Rendition.FILTER_EFFECTS, rendition);
		// Gets the path that represents the text in this layout
		Shape textPath = textLayout.getPath();
		if (isUnderlineOn)
		{
			// Merging the underline into one Area makes the outline, halo and fill cover text and
			// underline together.
			Area area = new Area(textPath);
			Shape underlineShape = textLayout.getUnderlineShape();
			Area underlineArea = new Area(underlineShape);
			area.add(underlineArea);
			textPath = area;
		}

		try
		{ // the outline effect is drawn here on its own; the other effects are drawn below
			if (filterEffect == Rendition.FilterEffects.OUTLINE)
			{
				// Paint is checked before alpha here, so a missing foreground leaves the composite
				// unchanged.
				if (setPaint(graphics, getSymbolForeground(rendition), textPath) &&
					setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, graphics))
				{
					graphics.setStroke(OUTLINE_STROKE);
					graphics.draw(textPath);
				}
				return;
			}
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
		finally
		{
			// This finally runs as soon as the OUTLINE check completes, so the BOX, HALO and fill
			// drawing below use the caller's original anti-aliasing setting.
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasingHint);
		}

		// The box is filled and then stroked with the 3-pixel round stroke, widening the frame
		// beyond the layout's bounding box.
		if (filterEffect == Rendition.FilterEffects.BOX)
		{
			if (setPaint(graphics, getSymbolBackground(rendition), textPath) &&
				setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, graphics))
			{
				// Draws the shape of the frame that is drawn around this feature label
				Shape boundingBox = textLayout.getBoundingBoxShape(isUnderlineOn);
				// Fills the frame with the background color
				graphics.fill(boundingBox);
				// draws the outline of the shape that was filled in
				graphics.setStroke(SPLINE_STROKE);
				graphics.draw(boundingBox);
			}
		}
		else if (filterEffect == Rendition.FilterEffects.HALO)
		{
			if (setPaint(graphics, getSymbolBackground(rendition), textPath) &&
				setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, graphics))
			{
				// Outlines the line of text
				graphics.setStroke(SPLINE_STROKE);
				graphics.draw(textPath);
			}
		}
		// Without a foreground colour the text is filled in black.
		Object symbolForeground = getSymbolForeground(rendition);
		if (symbolForeground == null)
		{
			symbolForeground = Color.BLACK;
		}
		if (setPaint(graphics, symbolForeground, textPath) &&
			setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, graphics))
		{
			// Interior of the shape is drawn here
			graphics.fill(textPath);
		}
	}

	/** used to draw labels */
	private void drawString
	(TextLayout textLayout, Graphics2D graphics, Rendition rendition, String text)
		throws Exception
	{
		// Draws a label or font symbol at the current origin with the baseline at y = 0. A null
		// textLayout means the text is laid out from the rendition's font, which is how drawSymbol
		// and getSymbolImage call it. The filter effect picks BOX, OUTLINE, HALO or plain drawing.
		final Object filterEffect = getFilterEffect(rendition);
		Integer textDecorations = getTextDecorations(rendition);
		boolean isUnderlineOn =
			textDecorations != null && textDecorations.intValue() == 1;
		// text in the "MapInfo 3.0 Compatible" font is shifted up by one character
		String fontName = getFontFamily(rendition);
		// For example "AB" becomes "BC", because each char gains one code unit.
		if (fontName != null && fontName.toLowerCase().equals("mapinfo 3.0 compatible"))
		{
			if (text != null)
			{	int len = text.length();
				if (0 < len)
				{	StringBuffer s = new StringBuffer(text);
					for (int i = 0; i < len; ++i)
						s.setCharAt(i, (char) (text.charAt(i) + 1));
					text = s.toString();
				}
			}
		}

		Object symbolForeground =
			getSymbolForeground(rendition);
		if (symbolForeground == null)
		{
			symbolForeground = Color.BLACK;
		}

		if (filterEffect == Rendition.FilterEffects.BOX)
		{
			// A supplied layout is drawn as is; the background box comes from its bounds truncated
			// to int, so x = -0.6 and width 10.9 give a rect from 0 that is 10 wide.
			if (textLayout != null)
			{
				Rectangle2D bounds = textLayout.getBounds();
				if (setPaint(graphics, getSymbolBackground(rendition), bounds) &&
					setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, graphics))
				{
					graphics.fillRect((int) bounds.getX(), (int) bounds.getY(),
						(int) bounds.getWidth(), (int) bounds.getHeight());
				}
				if (setPaint(graphics, symbolForeground, bounds) &&
					setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, graphics))
				{
					textLayout.draw(graphics, 0, 0);
				}
			}
			else if (isUnderlineOn)
			{
				// An underlined label needs a TextLayout because the underline comes from the font
				// attributes; putting the cached Font under TextAttribute.FONT makes the layout
				// use that instance.
				Map fontAttributes = createFontAttributes(rendition);
				fontAttributes.put(TextAttribute.FONT, FontCache.getFont(fontAttributes));
				textLayout = new TextLayout
					(text, fontAttributes, getFontRenderContext());
				Rectangle2D bounds = textLayout.getBounds();
				// the foreground paint is created before the background is painted
				Paint paint = createPaint(graphics, symbolForeground, bounds);
				if (setPaint(graphics, getSymbolBackground(rendition), bounds) &&
					setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, graphics))
				{
					graphics.fill(bounds);
				}
				if (paint != null && setPaint(graphics, paint, bounds) &&
					setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, graphics))
				{
					textLayout.draw(graphics, 0, 0);
				}
			}
			else
			{
				// Without a layout or underline, the box is sized from plain string bounds and the
				// text drawn with drawString.
				Font font = createFont(rendition);
				Rectangle2D bounds = TextUtil.getStringBounds(font, graphics, text);
				if (setPaint(graphics, getSymbolBackground(rendition), bounds) &&
					setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, graphics))
				{
					graphics.fillRect((int) bounds.getX(), (int) bounds.getY(),
						(int) bounds.getWidth(), (int) bounds.getHeight());
				}
				if (setPaint(graphics, symbolForeground, bounds) &&
					setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, graphics))
				{
					graphics.setFont(font);
					graphics.drawString(text, 0, 0);
				}
			}
		}
		else if (filterEffect == Rendition.FilterEffects.OUTLINE)
		{
			// The glyph outlines are stroked with whatever stroke is currently set on the
			// graphics.
			if (setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, graphics))
			{
				if (textLayout == null)
				{
					Map fontAttributes = createFontAttributes(rendition);
					fontAttributes.put(TextAttribute.FONT, FontCache.getFont(fontAttributes));
					textLayout = new TextLayout
						(text, fontAttributes, getFontRenderContext());
				}
				if (setPaint(graphics, symbolForeground, textLayout.getBounds()))
				{
					graphics.draw(textLayout.getOutline(null));
				}
			}
		}
		else if (filterEffect == Rendition.FilterEffects.HALO)
		{
			// With a layout (given or built for the underline), the eight offset copies in the
			// background colour form the halo, then the foreground copy is drawn at the origin.
			if (isUnderlineOn || textLayout != null)
			{
				if (textLayout == null)
				{
					Map fontAttributes = createFontAttributes(rendition);
					fontAttributes.put(TextAttribute.FONT, FontCache.getFont(fontAttributes));
					textLayout = new TextLayout(text, fontAttributes, getFontRenderContext());
				}
				Rectangle2D bounds = textLayout.getBounds();
				// Alpha comes before paint here, so a zero background opacity skips the halo
				// without building a paint.
				if (setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, graphics) &&
					setPaint(graphics, getSymbolBackground(rendition), bounds))
				{
					// the halo is the text drawn at the eight neighbouring pixel offsets
					textLayout.draw(graphics, -1, -1);
					textLayout.draw(graphics, -1,  0);
					textLayout.draw(graphics, -1,  1);
					textLayout.draw(graphics,  0, -1);
					textLayout.draw(graphics,  0,  1);
					textLayout.draw(graphics,  1, -1);
					textLayout.draw(graphics,  1,  0);
					textLayout.draw(graphics,  1,  1);
				}
				if (setPaint(graphics, symbolForeground, bounds) &&
					setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, graphics))
				{
					textLayout.draw(graphics,  0,  0);
				}
			}
			else
			{
				// Without a layout, the halo and the foreground are drawn with plain drawString
				// calls in the rendition's font.
				Object symbolBackground = getSymbolBackground(rendition);
				Object symbolForeground2 = symbolForeground;
				if (symbolBackground != null || symbolForeground2 != null)
				{
					Font font = createFont(rendition);
					graphics.setFont(font);
					Rectangle2D bounds = TextUtil.getStringBounds(font, graphics, text);
					if (symbolBackground != null)
					{
						// the halo is the text drawn at the eight neighbouring pixel offsets
						if (setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, graphics) &&
							setPaint(graphics, symbolBackground, bounds))
						{
							graphics.setFont(createFont(rendition));
							graphics.drawString(text, -1, -1);
							graphics.drawString(text, -1,  0);
							graphics.drawString(text, -1,  1);
							graphics.drawString(text,  0, -1);
							graphics.drawString(text,  0,  1);
							graphics.drawString(text,  1, -1);
							graphics.drawString(text,  1,  0);
							graphics.drawString(text,  1,  1);
						}
					}
					if (symbolForeground2 != null)
					{
						if (setPaint(graphics, symbolForeground2, bounds) &&
							setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, graphics))
						{
							graphics.drawString(text, 0, 0);
						}
					}
				}
			}
		}
		else // nofilter is default
		{
			// A zero or missing foreground opacity draws nothing at all.
			if (setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, graphics))
			{
				if (textLayout == null)
				{
					Map fontAttributes = createFontAttributes(rendition);
					fontAttributes.put(TextAttribute.FONT, FontCache.getFont(fontAttributes));
					textLayout = new TextLayout(text, fontAttributes, getFontRenderContext());
				}
				if (setPaint(graphics, symbolForeground, textLayout.getBounds()))
				{
					if (!isUnderlineOn && textLayout == null)
					{
						graphics.setFont(createFont(rendition));
						graphics.drawString(text, 0, 0);
					}
					else
					{
						textLayout.draw(graphics, 0, 0);
					}
				}
			}
		}
	}

	public Map getFontAttributes(Rendition rendition)
	{
		// Uses this instance's current meters-per-pixel to convert the font size.
		return createFontAttributes(rendition, getMetersPerPixel());
	}

// --------------------------------------------------------------------------------------
// static stuff
// --------------------------------------------------------------------------------------

	public static Map createFontAttributes(Rendition rendition, LinearUnit metersPerPixel)
	{
		// Builds the AWT attributes for a rendition's font: family through mapFontName, weight,
		// italic posture, underline and a size in points. The size is clamped to [1, 144], so 200
		// becomes 144 and 0.5 becomes 1, and an underlined font is raised to at least 4 points, so
		// 2 becomes 4. TEXT_DECORATIONS must resolve to a Number; null there throws
		// NullPointerException.
		Map fontAttributes = new HashMap(11);

		fontAttributes.put
		(TextAttribute.FAMILY, mapFontName((String) getStaticRenditionValue
			(Rendition.FONT_FAMILY, rendition)));

		fontAttributes.put
		(TextAttribute.WEIGHT, getStaticRenditionFloat(Rendition.FONT_WEIGHT, rendition));

		// the font size is kept between 1 and 144 points
		float fontSize = Math.max
		((float) Math.min
		 (getStaticFontSizeInPoints(rendition, metersPerPixel), 144.0), 1.0f);

		Object fontStyle = getStaticRenditionValue(Rendition.FONT_STYLE, rendition);
		if (fontStyle == Rendition.FontStyle.ITALIC)
		{
			fontAttributes.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		}

		final int textDecorations = ((Number) getStaticRenditionValue
			(Rendition.TEXT_DECORATIONS, rendition)).intValue();
		// bit 1 is the underline
		if ((textDecorations & 1) != 0)
		{
			fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			fontSize = Math.max(fontSize, 4.0f);
		}

		fontAttributes.put(TextAttribute.SIZE, new Float(fontSize));
		return fontAttributes;
	}

// --------------------------------------------------------------------------------------
// symbol stuff
// --------------------------------------------------------------------------------------

	public BufferedImage getSymbolImage(Graphics2D graphics, Rendition rendition) throws Exception
	{
		// Renders the rendition's symbol into an image, used for texture fills. FONT and SHAPE
		// symbols are drawn into new translucent images, IMAGE symbols go through colour
		// replacement, and any other mode, including OVERLAY_IMAGE, returns null.
		BufferedImage image = null;
		Rendition.SymbolMode symbolMode = getSymbolMode(rendition);
		if (symbolMode == Rendition.SymbolMode.FONT)
		{
			Font font = createFont(rendition);
			String symbol = getSymbolString(rendition);
			Rectangle2D bounds = TextUtil.getStringBounds(font, graphics, symbol);
			// The size is truncated to int, and the translation moves the baseline down by the
			// ascent: bounds with y = -12 and height 16 give a 16-row image with the baseline at
			// row 12.
			int width = (int) bounds.getWidth();
			int height = (int) bounds.getHeight();
			image = ImageUtil.createCompatibleTranslucentImage(graphics, width, height);
			Graphics2D imageGraphics = image.createGraphics();
			imageGraphics.translate(0, -bounds.getY());
			drawString(null, imageGraphics, rendition, symbol);
			imageGraphics.dispose();
		}
		else if (symbolMode == Rendition.SymbolMode.IMAGE)
		{
			String url = getSymbolUrl(rendition);
			BufferedImage systemColorsImage = getImage(url);
			Object replacementMode = getRenditionValue
				(Rendition.COLOR_REPLACEMENT_MODE, rendition);
			if (replacementMode == Rendition.ColorReplacmentMode.NONE)
			{
				// The image from getImage is returned as is, without a copy.
				return systemColorsImage;
			}
			else if (replacementMode == Rendition.ColorReplacmentMode.MAPXTREME)
			{
				// In this replacement mode the result shows the background colour everywhere
				// except where the source is black, and those pixels take the foreground colour.
				final int width = systemColorsImage.getWidth();
				final int height = systemColorsImage.getHeight();
				Rectangle2D rect = new Rectangle2D.Float
					(0.0f, 0.0f, (float) width, (float) height);
				// first, draw a rect of the background color the size of the image.
				image = ImageUtil.createCompatibleTranslucentImage(graphics, width, height);
				Graphics2D imageGraphics = image.createGraphics();
				if (setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, imageGraphics) &&
					setPaint(imageGraphics, getSymbolBackground(rendition), rect))
				{
					imageGraphics.fillRect(0, 0, width, height);
				}

				// next, draw a rect of the foreground color the size of the image.
				BufferedImage overlayImage = ImageUtil.createCompatibleTranslucentImage
					(graphics, width, height);
				Graphics2D overlayGraphics = overlayImage.createGraphics();
				Object symbolForeground = getSymbolForeground(rendition);
				if (setPaint(overlayGraphics, symbolForeground, rect))
				{
					if (setAlpha(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition, overlayGraphics))
					{
						overlayGraphics.fillRect(0, 0, width, height);

						// finally, give the pixels that are black in the system colors image
						// the foreground color.
						int[] systemColors = new int[width];
						int[] overlay = new int[width];
						int[] colors = new int[width];
						for (int y = 0; y < height; ++y)
						{
							systemColorsImage.getRGB(0, y, width, 1, systemColors, 0, width);
							overlayImage.getRGB(0, y, width, 1, overlay, 0, width);
							image.getRGB(0, y, width, 1, colors, 0, width);
							for (int x = 0; x < width; ++x)
							{
								// a black pixel (ignoring alpha) takes the foreground color
								if ((systemColors[x] & 0x00FFFFFF) == 0)
								{
									colors[x] = overlay[x];
								}
							}
							image.setRGB(0, y, width, 1, colors, 0, width);
						}
					}
				}
				else
				{
					// otherwise, just draw the image
					imageGraphics.drawImage(systemColorsImage, 0, 0, null);
				}
				overlayGraphics.dispose();
				imageGraphics.dispose();
				imageGraphics = null;
				return image;
			}
			else if (replacementMode == Rendition.ColorReplacmentMode.CUSTOMSYMBOL)
			{
				// Recolours through the JAI-based per-pixel pass in createCustomSymbol.
				return createCustomSymbol(graphics, rendition, systemColorsImage);
			}
			throw new RuntimeException("Unknown ColorReplacementMode: " + replacementMode);
		}
		else if (symbolMode == Rendition.SymbolMode.SHAPE)
		{
			// The image has the shape's integer bounds, and the translation puts the bounds'
			// minimum corner at pixel 0,0.
			Rendition.SymbolShape symbolShape = getSymbolShape(rendition);
			Shape shape = symbolShape.getShape();
			Rectangle shapeBounds = shape.getBounds();
			int width = (int) shapeBounds.getWidth();
			int height = (int) shapeBounds.getHeight();
			image = ImageUtil.createCompatibleTranslucentImage(graphics, width, height);
			Graphics2D imageGraphics = image.createGraphics();
			imageGraphics.translate(-shapeBounds.getX(), -shapeBounds.getY());
			if (setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, imageGraphics))
			{
				if (setPaint(imageGraphics, getSymbolBackground(rendition), shapeBounds))
				{
					imageGraphics.fillRect(shapeBounds.x, shapeBounds.y, width, height);
				}
			}
			// The shape is filled and stroked with its own nested rendition over the background;
			// false draws a ClippedShape as open polylines.
			Rendition shapeRendition = symbolShape.getRendition();
			fillShape(imageGraphics, shape, shapeRendition);
			drawShape(imageGraphics, shape, shapeRendition, false);
			imageGraphics.dispose();
		}
		return image;
	}

	private BufferedImage createCustomSymbol(Graphics2D graphics, Rendition rendition,
		BufferedImage image) throws Exception
	{
		// Recolours an image symbol pixel by pixel: when the background opacity is exactly 0, pure
		// white (255,255,255) becomes transparent, and when a foreground Color is set, every
		// non-white pixel takes its red, green, blue and alpha. The foreground must be a Color, or
		// the cast throws ClassCastException.
		int[] pixel = new int[4];
		Rectangle rect = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		try
		{
			// (byte) ~0 has all bits set, which reads as 255 as an unsigned band value, so the
			// added alpha band starts fully opaque.
			RenderedOp renderedOp = (RenderedOp) JaiUtils.addAlphaBand(image, (byte)~0);
			image = renderedOp.getAsBufferedImage();
		}
		catch (Exception ex)
		{
			// the image is used as it is when no alpha band can be added
		}
		// Pixels are read from the image and written to a separate copy of its data, so the writes
		// never change what later reads see.
		RectIter rectIter = RectIterFactory.create(image, rect);
		WritableRaster writableRaster = image.copyData(null);

		Number symbolBackgroundAlpha = (Number) getRenditionValue
			(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition);
		Color symbolForeground = (Color) getSymbolForeground(rendition);
		int x = 0;
		int y = 0;
		while (!rectIter.finishedLines())
		{
			rectIter.startPixels();
			while (!rectIter.finishedPixels())
			{
				pixel = rectIter.getPixel(pixel);
				// If symbolBackgroundAlpha is zero, set white to be transparent
				if (symbolBackgroundAlpha != null && symbolBackgroundAlpha.floatValue() == 0)
				{
					// The white test and the foreground test both use the colour as read, so a
					// pixel made transparent stays white and is not recoloured.
					if (pixel[0] == 255 && pixel[1] == 255 && pixel[2] == 255)
					{
						pixel[3] = 0; // 3 is the alpha position
						writableRaster.setPixel(x, y, pixel);
					}
				}
				// If FG Color supplied, set all pixels that are non-white to FG Color
				if (symbolForeground != null &&
					(pixel[0] != 255 || pixel[1] != 255 || pixel[2] != 255))
				{
					pixel[0] = symbolForeground.getRed(); // 0 is the red position
					pixel[1] = symbolForeground.getGreen(); // 1 is the green position
					pixel[2] = symbolForeground.getBlue(); // 2 is the blue position
					pixel[3] = symbolForeground.getAlpha(); // 3 is the alpha position
					writableRaster.setPixel(x, y, pixel);
				}
				++x;
				rectIter.nextPixel();
			}
			// x and y follow the iterator position so setPixel writes to the matching place in the
			// copy.
			++y;
			x = 0;
			rectIter.nextLine();
		}
		// The result pairs the image's colour model with the modified copy of its raster.
		image = new BufferedImage
			(image.getColorModel(), writableRaster, false, null);
		return image;
	}

// --------------------------------------------------------------------------------------
// stroke stuff
// ---------------------------------------------------------------------------------------

	private void drawMarkers(Graphics2D graphics, Shape shape, Rendition.Marker[] markers)
	throws Exception
	{
		// Each marker makes its own full pass over the path, so two markers mean two traversals. x
		// and y track the pen, and startX and startY the start of the current sub-path.
		float x = 0.0f, y = 0.0f, startX = 0.0f, startY = 0.0f; // current and sub-path start
		float[] pathPoints = m_markerPoints;

		// For each marker in the marker array, draw the marker for each line segment
		for (int i = 0, iCount = markers.length; i < iCount; ++i)
		{
			Rendition.Marker marker = markers[i];
			Rendition markerRendition = marker.getRendition();
			PathIterator pathIterator = shape.getPathIterator((AffineTransform) null);

			// Iterate through all the segments of this shape; curved segments get no markers
			while (!pathIterator.isDone())
			{
				// m_markerPoints holds six floats, enough for any segment type the iterator
				// reports.
				switch (pathIterator.currentSegment(pathPoints))
				{
					case PathIterator.SEG_MOVETO:
						// a MOVETO starts a new sub-path
						x = pathPoints[0];
						y = pathPoints[1];
						startX = x;
						startY = y;
						break;
					case PathIterator.SEG_LINETO:
					{
						// draw the markers between the current point and the segment's end
						float nextX = pathPoints[0];
						float nextY = pathPoints[1];
						drawMarkersOnPath(graphics, markerRendition, x, y, nextX, nextY);
						x = nextX;
						y = nextY;
						break;
					}
					case PathIterator.SEG_CLOSE:
						// draw the markers on the closing side back to the sub-path start
						drawMarkersOnPath(graphics, markerRendition, x, y, startX, startY);
						x = startX;
						y = startY;
						break;
					default:
						break;
				}
				pathIterator.next();
			}
		}
	}

	private void drawMarkersOnPath(Graphics2D graphics, Rendition markerRendition, float x1,
								   float y1, float x2, float y2) throws Exception
	{
		// Symbol case: Draw a symbol, offset by an interval, multiple times depending on the
		// length
		Rendition.SymbolMode symbolMode = getSymbolMode(markerRendition);
		if (symbolMode == Rendition.SymbolMode.NONE)
		{
			return;
		}

		// dx and dy give the segment direction for spacing the symbols; the angle rotates each
		// symbol to follow the segment.
		double dx = x2 - x1;
		double dy = y2 - y1;

		// Compute the angle of the symbol from the specified points
		double angle = MathUtil.computeAngle(x1, y1, x2, y2);
		// If a symbol transform is already specified, a rotated copy of it is used
		AffineTransform previousTransform = (AffineTransform) markerRendition.getValue
			(Rendition.SYMBOL_TRANSFORM);
		AffineTransform symbolTransform;
		if (previousTransform == null)
		{
			symbolTransform = AffineTransform.getRotateInstance(angle);
		}
		else
		{
			// The clone keeps the rendition's own transform object untouched while rotating.
			symbolTransform = (AffineTransform) previousTransform.clone();
			symbolTransform.rotate(angle);
		}

		// The marker rendition is changed in place for the duration of the call; the finally below
		// puts the previous transform (possibly null) back.
		markerRendition.setValue(Rendition.SYMBOL_TRANSFORM, symbolTransform);

		try
		{
			Rectangle2D symbolBounds =
				computeSymbolBounds(graphics, markerRendition);
			// The spacing is the symbol's unrotated width, since the bounds computation does not
			// apply the symbol transform.
			double symbolInterval = symbolBounds.getWidth();
			// a zero-width symbol would never advance along the path
			if (symbolInterval == 0.0)
			{
				return;
			}

			double symbolIntervalX; // Interval X during the translations
			double symbolIntervalY; // Interval Y during the translations
			double distance = Math.sqrt(dx * dx + dy * dy);
			// For a segment 25 long and a symbol 10 wide, ratio is 0.4 and 1 / ratio is 2.5, so
			// two full symbols go at 0 and 10 and a half-width symbol, 5 wide, goes at 20. A
			// zero-length segment makes ratio infinite and 1 / ratio 0, so nothing is drawn.
			double ratio = symbolInterval / distance;
			symbolIntervalX = ratio * dx;
			symbolIntervalY = ratio * dy;
			int numberOfDraws = (int) (1 / ratio);

			for (int i = 0; i < numberOfDraws; ++i)
			{
				// Each symbol is centred on the current point, starting at the segment's first
				// point.
				drawSymbol(graphics, x1, y1, markerRendition, getDeferOverlayImages());
				x1 += symbolIntervalX;
				y1 += symbolIntervalY;
			}

			// Figure out the difference between the number of full symbols we were able to draw,
			// and the actual number we should have drawn. This number (if not 0) is the remainder
			// symbol that must be partially drawn
			double remainder = (1 / ratio) - numberOfDraws;
			// the remainder symbol is clipped to the remaining width
			if (remainder != 0.0)
			{
				// desiredWidth is applied only by the SHAPE branch of drawSymbol; other symbol
				// modes draw the remainder symbol whole.
				double symbolWidth = symbolBounds.getWidth();
				// get the portion of the symbol that needs to be cut off
				symbolWidth = symbolWidth * remainder;
				drawSymbol(graphics, x1, y1, markerRendition, getDeferOverlayImages(),
						   symbolWidth);
				x1 += symbolIntervalX;
				y1 += symbolIntervalY;
			}
		}
		finally
		{
			markerRendition.setValue(Rendition.SYMBOL_TRANSFORM, previousTransform);
		}
	}

	// draws each of the parallel lines using a ParallelShape.
	private void drawParallels
	(
		Graphics2D graphics,
		Shape shape,
		Rendition.ParallelLine[] parallelLines,
		boolean isClosedShape
	)
	throws Exception
	{
		// Offsets below 0.5 in magnitude reuse the original shape instead of building a
		// ParallelShape. The miter limit comes from the parallel's own rendition and is 0 when
		// missing.
		for (int i = 0, iCount = parallelLines.length; i < iCount; ++i)
		{
			Rendition.ParallelLine parallelLine = parallelLines[i];
			Rendition parallelLineRendition = parallelLine.getRendition();
			float offset = parallelLine.getOffset();
			final Number miterMultiplier = (Number) getRenditionValue
				(Rendition.STROKE_MITERLIMIT, parallelLineRendition);
			final float miterLimit = miterMultiplier != null ? miterMultiplier.floatValue() : 0.0f;
			Shape parallelShape = (Math.abs(offset) >= 0.50)
				? new ParallelShape(shape, offset, miterLimit) : shape;
			drawShape(graphics, parallelShape, parallelLineRendition, isClosedShape);
		}
	}

	private void setStroke(Graphics2D graphics, Rendition rendition)
	{
		// STROKE_WIDTH, STROKE_MITERLIMIT and STROKE_DASHOFFSET must resolve to Numbers, or the
		// casts and unboxing fail. Unknown or missing joins and caps fall back to round.
		float width = ((Number) getRenditionValue(Rendition.STROKE_WIDTH, rendition)).floatValue();
		int lineJoin;
		Object lineJoinObject = getRenditionValue(Rendition.STROKE_LINEJOIN, rendition);
		if (lineJoinObject == Rendition.LineJoin.MITER)
		{
			lineJoin = BasicStroke.JOIN_MITER;
		}
		else if (lineJoinObject == Rendition.LineJoin.BEVEL)
		{
			lineJoin = BasicStroke.JOIN_BEVEL;
		}
		else
		{
			lineJoin = BasicStroke.JOIN_ROUND;
		}
		int cap;
		Object capObject = getRenditionValue(Rendition.STROKE_LINECAP, rendition);
		if (capObject == Rendition.LineCap.BUTT)
		{
			cap = BasicStroke.CAP_BUTT;
		}
		else if (capObject == Rendition.LineCap.SQUARE)
		{
			cap = BasicStroke.CAP_SQUARE;
		}
		else
		{
			cap = BasicStroke.CAP_ROUND;
		}
		float miterLimit = ((Number) getRenditionValue
			(Rendition.STROKE_MITERLIMIT, rendition)).floatValue();
		float dashPhase = ((Number) getRenditionValue
			(Rendition.STROKE_DASHOFFSET, rendition)).floatValue();
		Object dashArrayObject = getRenditionValue(Rendition.STROKE_DASHARRAY, rendition);
		if (dashArrayObject == Rendition.DASHARRAY_NONE)
		{
			// DASHARRAY_NONE becomes null, which BasicStroke treats as a solid line.
			dashArrayObject = null;
		}
		Stroke stroke = graphics.getStroke();
		if (stroke instanceof BasicStroke)
		{
			BasicStroke basicStroke = (BasicStroke) stroke;
			// only reset if they're not the same
			if (basicStroke.getLineWidth() != width ||
				basicStroke.getEndCap() != cap ||
				basicStroke.getLineJoin() != lineJoin ||
				(
					(lineJoin == BasicStroke.JOIN_MITER)
				 		&& (basicStroke.getMiterLimit() != miterLimit)
				) ||
				!Arrays.equals(basicStroke.getDashArray(), (float[]) dashArrayObject) ||
				(
					dashArrayObject != null &&
					basicStroke.getDashPhase() != dashPhase
				)
			)
			{
				graphics.setStroke(new BasicStroke
					(width, cap, lineJoin, miterLimit, (float[]) dashArrayObject, dashPhase));
			}
		}
		else
		{
			graphics.setStroke(new BasicStroke
				(width, cap, lineJoin, miterLimit, (float[]) dashArrayObject, dashPhase));
		}
	}



// --------------------------------------------------------------------------------------
// paint stuff
// --------------------------------------------------------------------------------------

	/**
	 * Sets the rendition's paint and returns true if a paint was set.
	 *
	 * @param bounds the bounds to use to compute gradients.
	 */
	private boolean setPaint(Graphics2D graphics, Object paint, Shape bounds) throws Exception
	{
		// Returns true only when something should be painted. A null paint returns false; a Color
		// is set only when it differs but still returns true; a Rendition becomes a texture from
		// its symbol image and returns false when there is no image; a Gradient is fitted to the
		// bounds. Any other type throws.
		boolean needToPaint = false;
		if (paint != null)
		{
			final PaintType paintType = PaintType.getPaintType(paint);
			if (paintType == PaintType.COLOR)
			{
				Color color = (Color) paint;
				if (!graphics.getPaint().equals(color))
				{
					graphics.setPaint(color);
				}
				needToPaint = true;
			}
			else if (paintType == PaintType.RENDITION)
			{
				Rendition rendition = (Rendition) paint;
				TexturePaint texturePaint = createPaint(graphics, rendition);
				if (texturePaint != null)
				{
					graphics.setPaint(texturePaint);
					needToPaint = true;
				}
			}
			else if (paintType == PaintType.GRADIENT)
			{
				Gradient gradient = (Gradient) paint;

				Paint awtPaint = createPaint(gradient, bounds);
				if (awtPaint != null)
				{
					graphics.setPaint(awtPaint);
					needToPaint = true;
				}
			}
			else
			{
				throw new RuntimeException("Unknown paint: " + paint);
			}
		}
		return needToPaint;
	}

	// used to draw underlined text
	private Paint createPaint(Graphics2D graphics, Object paint, Shape bounds) throws Exception
	{
		// Builds the same kinds of Paint as setPaint without changing the graphics' paint; a
		// Rendition yields null when it has no symbol image.
		Object result;
		final PaintType paintType = PaintType.getPaintType(paint);
		if (paintType == PaintType.COLOR)
		{
			result = (Paint) paint;
		}
		else if (paintType == PaintType.RENDITION)
		{
			Rendition rendition = (Rendition) paint;
			result = createPaint(graphics, rendition);
		}
		else if (paintType == PaintType.GRADIENT)
		{
			Gradient gradient = (Gradient) paint;
			result = createPaint(gradient, bounds);
		}
		else
		{
			throw new RuntimeException("Unknown paint: " + paint);
		}
		return (Paint) result;
	}

	private TexturePaint createPaint(Graphics2D graphics, Rendition rendition)
	throws Exception
	{
		// The symbol image becomes one texture tile. A non-identity symbol transform resamples the
		// tile bilinearly and the anchor takes the transformed bounds, so the pattern follows the
		// transform. The rendition must yield a non-null symbol transform here.
		TexturePaint paint = null;
		BufferedImage image = getSymbolImage(graphics, rendition);
		if (image != null)
		{
			AffineTransform transform = getSymbolTransform(rendition);
			Rectangle2D imageBounds = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
			if (!transform.isIdentity())
			{
				AffineTransformOp filter = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
				imageBounds = filter.getBounds2D(image);
				image = filter.filter(image, null);
			}
			paint = new TexturePaint(image, imageBounds);
		}
		return paint;
	}

	// bounded cache of the symbol images read so far
	private final static PurgeableImageCache IMAGE_CACHE = new PurgeableImageCache(40);

	public static BufferedImage getImageExt(String url) throws Exception
	{
		// Backslashes become slashes before the lookup, so "a\b.png" and "a/b.png" share one cache
		// key; only successful loads are put in the cache.
		BufferedImage image;
		url = url.replace('\\','/');
		image = (BufferedImage) IMAGE_CACHE.get(url);
		if (image == null)
		{
			if (url.startsWith("data:"))
			{
				// data URIs carry the image inline
				image = ImageUtil.getImage(new URI(url));
				IMAGE_CACHE.put(url, image);
			}
			else
			{
				// Everything after the first colon is URL-encoded and the scheme with its colon is
				// kept, so "file:/a b.png" becomes "file:%2Fa+b.png". With no colon, ix is -1, the
				// prefix is empty and the whole string is encoded.
				int ix = url.indexOf(':');
				String pref = url.substring(0, ix+1);
				String suf = url.substring(ix+1);
				String encodedUrl = pref + URLEncoder.encode(url.substring(ix+1),"UTF-8");
				try
				{
					image = ImageUtil.getImage(new URI(encodedUrl));
					IMAGE_CACHE.put(url, image);
				}
				catch (Exception e)
				{
					// fall back to the custom symbols directory
					InputStream inputStream = new FileInputStream(getCustomSymbolFile(suf));
					try
					{
						image = ImageUtil.getImage(inputStream);
						IMAGE_CACHE.put(url, image);
					}
					finally
					{
						inputStream.close();
					}
				}
			}
		}
		return image;
	}
	
	// resolves a name inside the custom symbols directory
	private static File getCustomSymbolFile(String name) throws IOException
	{
		// Both paths are made canonical before comparing, so "x.png" is accepted while "../x.png"
		// resolves outside the base directory and throws FileNotFoundException.
		String basePath = Tools.getString("filesHome") + "/WEB-INF/classes/symbols/Custom/";
		File baseDir = new File(basePath).getCanonicalFile();
		File file = new File(basePath + name).getCanonicalFile();
		if (!file.getPath().startsWith(baseDir.getPath() + File.separator))
		{
			throw new FileNotFoundException(name);
		}
		return file;
	}

	/**
	 * Retrieves an image given a url to the image.
	 *
	 * @param url
	 * @return the image.
	 */
	public BufferedImage getImage(String url) throws Exception
	{
		// Shares the static cache of getImageExt with every other instance.
		return getImageExt(url);
	}

	// returns false when the alpha is missing or not positive; nothing is drawn then
	private boolean setAlpha(Rendition.Property alphaProperty,
		Rendition rendition, Graphics2D graphics)
	{
		// When false is returned the composite is left unchanged and the caller draws nothing.
		Number alphaNumber = (Number) getRenditionValue(alphaProperty, rendition);
		if (alphaNumber == null)
		{
			return false;
		}
		float alphaValue = alphaNumber.floatValue();
		if (alphaValue <= 0.0f)
		{
			return false;
		}
		setAlpha(graphics, alphaValue);
		return true;
	}

	private void setAlpha(Graphics2D graphics, float alphaValue)
	{
		// The cached alpha is only trusted for m_graphics; any other context, such as a symbol
		// image's, always gets its composite set. Setting 0.5 twice on m_graphics changes the
		// composite once.
		if (alphaValue != m_currentAlpha || graphics != m_graphics)
		{
			// Full opacity uses the shared SrcOver instance, matching what setGraphics installs.
			if (alphaValue == 1.0f)
			{
				graphics.setComposite(AlphaComposite.SrcOver);
			}
			else
			{
				graphics.setComposite(AlphaComposite.getInstance
					(AlphaComposite.SRC_OVER, alphaValue));
			}
			if (graphics == m_graphics)
			{
				m_currentAlpha = alphaValue;
			}
		}
	}

	/**
	 * Draws the symbol of the given rendition centred at x, y.
	 *
	 * @param graphics
	 * @param x
	 * @param y
	 * @param rendition
	 * @param deferOverlay
	 */
	public void drawSymbol
	(final Graphics2D graphics, double x, double y, Rendition rendition,
		boolean deferOverlay) throws Exception
	{
		// -1 asks for the whole symbol, with no clipping.
		drawSymbol(graphics, x, y, rendition, deferOverlay, -1.0);
	}

	/**
	 * Draws the symbol of the given rendition centred at x, y.
	 * IMPLEMENTERS: Marker* property contained in the rendition property is ignored in this method.
	 *
	 * @param graphics
	 * @param x
	 * @param y
	 * @param rendition
	 * @param deferOverlay
	 * @param desiredWidth Set to -1 to indicate that the entire symbol should be drawn
	 */
	public void drawSymbol
	(final Graphics2D graphics,
		double x,
		double y,
		Rendition rendition,
		boolean deferOverlay,
		double desiredWidth
	)
	throws Exception
	{
		// Draws a symbol centred at x, y. The steps: translate to the point, apply the symbol
		// transform (scaled to the requested size when there is one), then centre per mode. Font
		// symbols with an empty or null string draw nothing. The transform is restored in finally.
		Rendition.SymbolMode symbolMode = getSymbolMode(rendition);
		if (symbolMode == Rendition.SymbolMode.NONE)
		{
			return;
		}

		String symbol = null;
		if (symbolMode == Rendition.SymbolMode.FONT)
		{
			symbol = getSymbolString(rendition);
			if (symbol == null || symbol.length() == 0)
			{
				return;
			}
		}

		// font symbols have no symbol size
		Size size = symbolMode == Rendition.SymbolMode.FONT
			? null : getSymbolSize(rendition);

		// these bounds use a scale of 1
		Rectangle2D rawBounds = computeRawSymbolBounds(graphics, rendition);

		// bounds is the sized extent used for clipping and centring; rawBounds stays at scale 1
		// for computing the scale factors.
		final Rectangle2D bounds = size == null
			? rawBounds : computeSymbolBounds(symbolMode, rawBounds, size);

		AffineTransform previousTransform = graphics.getTransform();
		try
		{
			graphics.translate(x, y);

			AffineTransform oldSymbolTransform = getSymbolTransform(rendition);

			// scale the symbol to its requested size
			if (size != null)
			{
				LinearUnit metersPerPixel = getMetersPerPixel();
				double symbolWidth = convertDistanceToPoints(size.getWidth(), metersPerPixel);
				double symbolHeight = convertDistanceToPoints(size.getHeight(), metersPerPixel);

				// Scale factors map the raw extent onto the requested size in points: a raw width
				// of 16 and a requested width of 32 points give scaleX 2.
				double scaleX = symbolWidth / rawBounds.getWidth();
				double scaleY = symbolHeight / rawBounds.getHeight();

				AffineTransform newSymbolTransform;
				if (oldSymbolTransform != null && oldSymbolTransform.getType() !=
					AffineTransform.TYPE_IDENTITY)
				{
					// Scaling is concatenated after the existing transform, so points are scaled
					// first and then rotated, which keeps a marker's size along its rotated axis.
					newSymbolTransform = (AffineTransform) oldSymbolTransform.clone();
					newSymbolTransform.scale(scaleX, scaleY);
				}
				else
				{
					newSymbolTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
				}
				oldSymbolTransform = newSymbolTransform;
			}

			if (oldSymbolTransform != null)
			{
				graphics.transform(oldSymbolTransform);
			}

			if (symbolMode == Rendition.SymbolMode.FONT)
			{
				// Centres the glyph on the origin: with bounds y = -12 and height 16, ty = 12 - 8
				// = 4, so the baseline sits 4 below the centre and the glyph spans -8 to 8.
				double tx = -bounds.getWidth() * 0.5;
				double ty = -bounds.getY() - bounds.getHeight() * 0.5;
				graphics.translate(tx, ty);
				drawString(null, graphics, rendition, symbol);
			}
			else if (symbolMode == Rendition.SymbolMode.IMAGE ||
				symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE)
			{
				if (symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE &&
					deferOverlay)
				{
					// get transformed coords and add the image to be drawn on top.
					AffineTransform transform = graphics.getTransform();
					// Only the translation of the full transform is recorded for the deferred
					// overlay; rotation and scale are not kept in the Overlay's point.
					double newX = transform.getTranslateX();
					double newY = transform.getTranslateY();
					DoublePoint point = new DoublePoint(newX, newY);
					Overlay overlay = new Overlay(point, getMergedRenditions(rendition));
					addOverlayImage(overlay);
				}
				else
				{
					BufferedImage image = getSymbolImage(graphics, rendition);
					Object filterEffect = getFilterEffect(rendition);
					if (filterEffect == Rendition.FilterEffects.BOX &&
						setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, graphics))
					{
						// Integer division centres the box: a 15-pixel-wide image spans -7 to 8.
						Rectangle2D rect2D = new Rectangle2D.Double
							(-image.getWidth() / 2, -image.getHeight() / 2, image.getWidth(), image.getHeight());
						if (setPaint(graphics, getSymbolBackground(rendition), rect2D))
						{
							graphics.fillRect
							(-image.getWidth() / 2, -image.getHeight() / 2, image.getWidth(), image.getHeight());
						}
					}
					// translucent images other than indexed ones are converted to ARGB
					if (image.getColorModel().hasAlpha() && image.getType() !=
						BufferedImage.TYPE_BYTE_INDEXED)
					{
						// Translucent non-indexed images are converted to TYPE_INT_ARGB before
						// drawImage.
						image = ImageUtil.toBufferedImage
							(image, BufferedImage.TYPE_INT_ARGB);
					}
					graphics.drawImage
						(image, -image.getWidth() / 2, -image.getHeight() / 2, null);
				}
			}
			else if (symbolMode == Rendition.SymbolMode.SHAPE)
			{
				Rendition.SymbolShape symbolShape = getSymbolShape(rendition);
				Shape shape = symbolShape.getShape();
				Object filterEffect = getFilterEffect(rendition);
				if (filterEffect == Rendition.FilterEffects.BOX &&
					setAlpha(Rendition.SYMBOL_BACKGROUND_OPACITY, rendition, graphics) &&
					setPaint(graphics, getSymbolBackground(rendition), shape))
				{
					// the box is one pixel larger than the raw bounds
					graphics.fillRect
					(
						(int) rawBounds.getX(),
						(int) rawBounds.getY(),
						(int) rawBounds.getWidth() + 1,
						(int) rawBounds.getHeight() + 1
					);
				}
				Rendition renditionFromShape = symbolShape.getRendition();
				// -1 means the whole symbol. Any other width clips the shape to that many units
				// from the left edge of the bounds. The previous clip is restored afterwards.
				if (desiredWidth != -1)
				{
					Shape previousClip = graphics.getClip();
					// The clip spans desiredWidth units from the left edge of the sized bounds: a
					// 10-wide shape with desiredWidth 5 shows only its left half.
					graphics.clipRect((int) bounds.getX(), (int) bounds.getY(), (int) desiredWidth, (int) bounds.getHeight());
					fillShape(graphics, shape, renditionFromShape);
					drawShape(graphics, shape, renditionFromShape, true);
					graphics.setClip(previousClip);
				}
				else
				{
					fillShape(graphics, shape, renditionFromShape);
					drawShape(graphics, shape, renditionFromShape, true);
				}
			}
		}
		finally
		{
			// Restoring the saved transform keeps the translation and symbol transform from
			// leaking to later drawing.
			graphics.setTransform(previousTransform);
		}
	}

	/**
	 * Computes the bounds of the symbol using the given rendition.
	 */
	public Rectangle2D computeSymbolBounds(Graphics2D graphics, Rendition rendition)
	throws Exception
	{
		// Font symbols keep their raw bounds; other modes with a symbol size take that size in
		// points, while their origin comes from the mode.
		Rendition.SymbolMode symbolMode = getSymbolMode(rendition);
		Rectangle2D bounds = computeRawSymbolBounds(graphics, rendition);
		Object symbolShape = null;
		if (symbolMode != Rendition.SymbolMode.FONT)
		{
			Size size = getSymbolSize(rendition);
			if (size != null)
			{
				bounds = computeSymbolBounds(symbolMode, bounds, size);
			}
		}
		return bounds;
	}

	private Rectangle2D computeSymbolBounds
	(
		Rendition.SymbolMode symbolMode,
		Rectangle2D rawBounds,
		Size size
	)
	{
		// Image bounds are placed at the origin; shape bounds keep the raw minimum corner with the
		// new size, so raw (-5, -5, 10, 10) and a 20 x 20 size give (-5, -5, 20, 20). NONE and
		// unknown modes throw.
		Rectangle2D scaledBounds;
		if (symbolMode == Rendition.SymbolMode.FONT)
		{
			scaledBounds = rawBounds;
		}
		else
		{
			final LinearUnit metersPerPixel = getMetersPerPixel();
			final float width = convertDistanceToPoints(size.getWidth(), metersPerPixel);
			final float height = convertDistanceToPoints(size.getHeight(), metersPerPixel);
			if (symbolMode == Rendition.SymbolMode.IMAGE ||
				symbolMode == Rendition.SymbolMode.OVERLAY_IMAGE)
			{
				scaledBounds = new Rectangle2D.Double(0.0, 0.0, width, height);
			}
			else if (symbolMode == Rendition.SymbolMode.SHAPE)
			{
				final double x = rawBounds.getMinX();
				final double y = rawBounds.getMinY();
				scaledBounds = new Rectangle2D.Double(x, y, width, height);
			}
			else
			{
				if (symbolMode == Rendition.SymbolMode.NONE)
				{
					throw new RuntimeException("Unable to get the bounds of a symbol of " +
											   "type Rendition.SymbolMode.NONE.");
				}
				throw new RuntimeException("Unknown Rendition.SymbolMode: " + symbolMode);
			}
		}
		return scaledBounds;
	}

// --------------------------------------------------------------------------------------
// misc
// --------------------------------------------------------------------------------------	

	public FontMetrics getFontMetrics(Font font)
	{
		return m_graphics.getFontMetrics(font);
	}

	public FontRenderContext getFontRenderContext()
	{
		// DEFAULT resolves to DEFAULT_RENDERING first. Both contexts have an identity transform
		// and anti-aliasing; only the quality one uses fractional metrics. Any other value throws.
		Rendering rendering = getRendering();
		if (rendering == Rendering.DEFAULT)
		{
			rendering = DEFAULT_RENDERING;
		}
		FontRenderContext fontRenderContext;
		if (rendering == Rendering.QUALITY)
		{
			fontRenderContext = HIGH_QUALITY_FONT_RENDER_CONTEXT;
		}
		else if (rendering == Rendering.SPEED)
		{
			fontRenderContext = LOW_QUALITY_FONT_RENDER_CONTEXT;
		}
		else
		{
			throw new RuntimeException("Unknown Rendering: " + rendering);
		}
		return fontRenderContext;
	}

	// draws multi-line text, one line below the other
	public void draw
	(String text, MultiLineText multiLineText, AffineTransform transform,
		Integer horizontalJustification, Integer verticalJustification, Rendition rendition)
		throws Exception
	{
		// Each line moves the transform down by its ascent, then past its descent and the leading,
		// so the caller's transform ends up advanced by the full height of every line. For
		// centring, (int) of the width difference is halved with integer division: a width of 100
		// and a line of 59 give 41 / 2 = 20.
		String[] textLines = multiLineText.getTextLines();
		double[] lineWidths = multiLineText.getWidths();
		double boundingRectWidth = multiLineText.getWidth();
		double ascent = multiLineText.getAscent();
		double descent = multiLineText.getDescent();
		double leading = multiLineText.getLeading();
		Font font = multiLineText.getFont();
		for (int i = 0, iCount = textLines.length; i < iCount; ++i)
		{
			int xTrans;
			if (horizontalJustification == LabelProperties.HORIZ_ALIGN_CENTER)
			{
				xTrans = (int) (boundingRectWidth - lineWidths[i]) / 2;
			}
			else if (horizontalJustification == LabelProperties.HORIZ_ALIGN_RIGHT)
			{
				xTrans = (int) (boundingRectWidth - lineWidths[i]);
			}
			else
			{
				xTrans = 0;
			}
			transform.translate(xTrans, ascent);
			TextLayout textLayout = null;
			if (horizontalJustification == LabelProperties.HORIZ_ALIGN_RIGHT)
			{
				// Right-aligned lines get a layout from the measured font; others pass null, so
				// drawString lays them out from the rendition's font.
				textLayout = new TextLayout(textLines[i], font, getFontRenderContext());
			}
			drawString(textLayout, textLines[i], rendition, transform);
			transform.translate(-xTrans, descent + leading);
		}
	}

	public void setBackground(Color color, double width, double height)
	{
		// Fill the drawing area with the background color
		Object antiAliasingHintSetting =
			m_graphics.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		if (antiAliasingHintSetting != RenderingHints.VALUE_ANTIALIAS_OFF)
		{
			// anti-aliasing is turned off while the background is cleared
			m_graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										RenderingHints.VALUE_ANTIALIAS_OFF);
		}
		// clearRect fills the area from 0,0 with the background colour; width and height are
		// truncated to int.
		m_graphics.setBackground(color);
		// clearRect replaces the pixels with the background color without alpha-compositing.
		m_graphics.clearRect(0, 0, (int) width, (int) height);
		if (antiAliasingHintSetting != RenderingHints.VALUE_ANTIALIAS_OFF)
		{
			// restore the previous anti-aliasing setting.
			m_graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
										antiAliasingHintSetting);
		}
	}
	
	
	public void drawEvalWaterMark(DoubleRect rect)
	{
		// The font is scaled by the ratio of map width to message width at the default font: an
		// 800-wide map and a 400-wide message give a ratio of 2. The message is centred
		// horizontally and placed half its ascent above the bottom, using whatever composite
		// setAlpha last set.
		if(! EvalWatermark.isRegistered())
		{
			String watermarkMsg = EvalWatermark.getEvalMessage();
			Font evalFont = EvalWatermark.getDefaultFont();
			FontMetrics fm = m_graphics.getFontMetrics(evalFont);
			double msgStringWidth = fm.stringWidth(watermarkMsg);
			double mapWidth = rect.width();
			double ratio = mapWidth/msgStringWidth;
			evalFont = EvalWatermark.getFont(ratio);
			fm = m_graphics.getFontMetrics( evalFont );
			m_graphics.setFont(evalFont);
			m_graphics.setColor( Color.orange);
			int xPos = (int)((rect.width() - fm.stringWidth(watermarkMsg))/2.0);
			int yPos = (int)(rect.height() - fm.getAscent()/2);
			m_graphics.drawString(watermarkMsg, xPos, yPos);
		}
	}

	public void pushLayerRendition(String stackMarker, Rendition rendition) throws Exception
	{
		// stackMarker is not used; calls must pair with popLayerRendition to keep the stack
		// balanced.
		pushRendition(rendition);
	}
	
	public void popLayerRendition()
	{
		popRendition();
	}
	
	public void drawLabel
	(String stackMarker, TextLayout layout, String text, Rendition rendition,
		AffineTransform transform)
	{
		// stackMarker is not used; the label goes through the same path as drawString.
		drawString(layout, text, rendition, transform);
	}

	protected Number getSymbolForegroundOpacity(Rendition rendition)
	{
		return (Number) getRenditionValue(Rendition.SYMBOL_FOREGROUND_OPACITY, rendition);
	}
	
	/** Creates a linear gradient paint over the bounds of the shape.
	 * 
	 * @param linearGradient - Linear Gradient object to use to making the paint object.
	 * @param shape - the shape whose bounds the gradient covers.
	 * @return a Paint object that will create the desired Linear Gradient.
	 */
	private Paint createLinearGradient(LinearGradient  linearGradient, Shape shape)
	{
		Rectangle2D bounds;
		// A ClippedShape is measured by getGeometryBounds rather than getBounds2D when fitting the
		// gradient.
		if (shape instanceof ClippedShape)
		{
			ClippedShape clippedShape = (ClippedShape) shape;
			bounds = clippedShape.getGeometryBounds();
		}
		else
		{
			bounds = shape.getBounds2D();
		}
		return new LinearGradientPaint(bounds, linearGradient);
	}
	
	private Paint createPaint(Gradient gradient, Shape shape)
	{
		// Only LINEAR and RADIAL gradients are supported; any other type throws.
		final Gradient.Type gradientType = gradient.getType();
		final Paint paint;
		if (gradientType == Gradient.Type.LINEAR)
		{
			paint = createLinearGradient((LinearGradient) gradient, shape);
		}
		else if (gradientType == Gradient.Type.RADIAL)
		{
			paint = createRadialGradient((RadialGradient) gradient, shape);
		}
		else
		{
			throw new RuntimeException("Unknown gradient type: " + gradientType);
		}
		return paint;
	}

	private Paint createRadialGradient(RadialGradient radialGradient, Shape shape)
	{
		final Rectangle2D bounds;
		// The radial gradient is fitted to the same bounds a linear one would use.
		if (shape instanceof ClippedShape)
		{
			final ClippedShape clippedShape = (ClippedShape) shape;
			bounds = clippedShape.getGeometryBounds();
		}
		else
		{
			bounds = shape.getBounds2D();
		}
		return new RadialGradientPaint(bounds, radialGradient);
	}

	@Override
	public void setRendering(Rendering rendering)
	{
		super.setRendering(rendering);
		// addRenderingHints merges the map into the current hints, so keys outside it keep their
		// previous values.
		setRenderingHints();
	}

	private void setRenderingHints()
	{
		// DEFAULT resolves to DEFAULT_RENDERING; any value other than SPEED or QUALITY after that
		// throws.
		Rendering rendering = getRendering();
		if (rendering == Rendering.DEFAULT)
		{
			rendering = DEFAULT_RENDERING;
		}
		if (rendering == Rendering.SPEED)
		{
			m_graphics.addRenderingHints(LOW_QUALITY_RENDERING_HINTS);
		}
		else if (rendering == Rendering.QUALITY)
		{
			m_graphics.addRenderingHints(HIGH_QUALITY_RENDERING_HINTS);
		}
		else
		{
			throw new RuntimeException("Unknown Rendering: " + rendering);
		}
	}
	
	/**
	 * A zero-size rectangle at the origin, used so a union pulls 0,0 into symbol bounds.
	 */
	private final static Rectangle2D EMPTY_RECT = new Rectangle2D.Double();

	/**
	 * Identity transform with anti-aliasing, without fractional metrics.
	 */
	private final static FontRenderContext LOW_QUALITY_FONT_RENDER_CONTEXT =
		new FontRenderContext(null, true, false);

	/**
	 * Identity transform with anti-aliasing and fractional metrics.
	 */
	private final static FontRenderContext HIGH_QUALITY_FONT_RENDER_CONTEXT =
		new FontRenderContext(null, true, true);

	/**
	 * Both maps set the same six keys; they differ only in rendering, anti-aliasing and text
	 * anti-aliasing.
	 */
	private final static Map LOW_QUALITY_RENDERING_HINTS = new HashMap();
	private final static Map HIGH_QUALITY_RENDERING_HINTS = new HashMap();

	/**
	 * 3-pixel round stroke used for box frames and halos around path text.
	 */
	private final static BasicStroke SPLINE_STROKE =
		new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

	/**
	 * 1-pixel butt, miter stroke for the outline effect on path text.
	 */
	private final static BasicStroke OUTLINE_STROKE =
		new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);

	/**
	 * Runs once when the class is loaded, filling both hint maps before any constructor calls
	 * setRenderingHints.
	 */
	static
	{
		LOW_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_ALPHA_INTERPOLATION,
			RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		LOW_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_COLOR_RENDERING,
			RenderingHints.VALUE_COLOR_RENDER_SPEED);
		LOW_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_FRACTIONALMETRICS,
			RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		LOW_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_SPEED);
		LOW_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_OFF);
		LOW_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);


		HIGH_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_ALPHA_INTERPOLATION,
			RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		HIGH_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_COLOR_RENDERING,
			RenderingHints.VALUE_COLOR_RENDER_SPEED);
		HIGH_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_FRACTIONALMETRICS,
			RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		HIGH_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_RENDERING,
			RenderingHints.VALUE_RENDER_QUALITY);
		HIGH_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		HIGH_QUALITY_RENDERING_HINTS.put(
			RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		// preload the common fonts
		VMInfo.preloadFonts();
	}

	/**
	 * The private copy owned by this instance, disposed and cleared by dispose.
	 */
	private Graphics2D m_graphics;
	private BufferedImage m_bufferedImg;
	/**
	 * Mirrors the composite alpha of m_graphics; it starts at 1.0 to match the SrcOver set in
	 * setGraphics and is updated only by setAlpha.
	 */
	private double m_currentAlpha = 1.0;

	/**
	 * Shared by every drawMarkers call on this instance.
	 */
	private float[] m_markerPoints = new float[6]; // segment buffer used by drawMarkers
}

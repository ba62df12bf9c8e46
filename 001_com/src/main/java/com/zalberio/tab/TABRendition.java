package com.zalberio.tab;

import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.tab.styles.BitmapSymbol;
import com.zalberio.tab.styles.Brush;
import com.zalberio.tab.styles.Font;
import com.zalberio.tab.styles.FontPen;
import com.zalberio.tab.styles.Pen;
import com.zalberio.tab.styles.Style;
import com.zalberio.tab.styles.Symbol;
import com.zalberio.unit.Size;
import com.zalberio.util.ObjectUtils;
import com.zalberio.util.Verify;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Wraps a RenditionImpl built from TAB style parts. The parts are kept for the getters, equality
 * and hashing.
 */
public final class TABRendition extends Rendition implements TABFontStyles
{

    /**
     * Returns a copy, so callers may change it without touching the shared DEFAULT_RENDITION.
     */
    public static TABRendition getDefaultRendition()
    {
        return new TABRendition(TABRendition.DEFAULT_RENDITION);
    }

    public TABRendition(Style[] styles)
    {
        init(styles);
    }

    /**
     * This allows you to create a TABRendition for labels that emulates the
     * functionality of TAB files.
     * @param fontFamily the name of the font family for this TABRendition.
     * @param fontStyle
     * @param nPointSize the size of this rendition in points.
     * @param istyleForeground the colour the rendition draws in.
     * @param styleBackground the colour that the TABRendition draws around the
     * rendered string. This is only applied if the 'styleBackground' flag in
     * the 'fontStyle' parameter.
     */
    public TABRendition(String fontFamily, int fontStyle, int nPointSize, Color istyleForeground, Color styleBackground)
    {
        Verify.notNull(fontFamily, "fontname"); //$NON-NLS-1$
        Verify.greaterThan(nPointSize, 1, "size"); //$NON-NLS-1$
        Verify.notNull(istyleForeground, "foreground"); //$NON-NLS-1$
        int nFontStyle = fontStyle & 0x000000ff;
        // The low byte is the font style and the next byte, shifted right by 7, is the label
        // style. For example, 0x0300 gives font style 0 and label style 768 >> 7 = 6. Bits above
        // 16 are dropped.
        int nLabelStyle = (fontStyle & 0x0000ff00) >> 7;
        // Char 0 means the FontPen sets no SYMBOL_STRING.
        Style[] styles = new Style[]
        {new Font(fontFamily),
         new FontPen((char)0, nPointSize, nFontStyle, nLabelStyle, istyleForeground, styleBackground)};
        init(styles);
    }

    /**
     * Constructor used for custom symbols.
     * @param sFileName
     * @param color
     * @param nPointSize
     * @param nFormatting
     */
    public TABRendition(String sFileName, Color color, int nPointSize, int nFormatting)
    {
        Verify.notNull(sFileName, "filename"); //$NON-NLS-1$
        Verify.greaterThan(nPointSize, 1, "size"); //$NON-NLS-1$
        Verify.notNull(color, "color"); //$NON-NLS-1$
        Style[] styles = new Style[] { new BitmapSymbol(sFileName, color, nPointSize, nFormatting)};
        init(styles);
    }

    private void init (Style[] styles)
    {
        // Each call starts from an empty RenditionImpl. Styles are applied in array order.
        m_rendition = new RenditionImpl();

        for (int i = 0; i < styles.length; i++)
        {
            Style style = styles[i];

            // Type codes 1 to 6 are handled. Any other code throws, so no rendition is built from
            // that array.
            switch (style.getType())
            {
                case 1: // pen
                    m_pen = (Pen)style;
                    m_rendition.merge(RenditionFactory.createPenRendition(m_pen.getPattern(), m_pen.getWidth(), m_pen.getColor () ));
                    break;
                case 2: // brush
                    m_brush = (Brush)style;
                    m_rendition.merge(RenditionFactory.createBrushRendition(m_brush.getPattern(), m_brush.isTransparentBackground(), m_brush.getForegroundColor(), m_brush.getBackgroundColor()));
                    break;
                case 3: // font
                    m_font = (Font)style;

                    m_rendition.setValue(Rendition.FONT_FAMILY, m_font.getName());
                    break;
                case 4: // symbol
                {
                    m_symbol = (Symbol)style;

                    RenditionFactory.mergeSymbol (
                        m_rendition,
                        m_symbol.getChar(),
                        m_symbol.getColor(),
                        m_symbol.getPointSize(),
                        m_symbol.getAngle());
                    break;
                }
                case 5: // font label style
                    m_fontPen = (FontPen)style;

                    // A FontPen always switches the symbol mode to FONT. Char 0, as passed by the
                    // label constructors, leaves SYMBOL_STRING unset.
                    m_rendition.setValue(Rendition.SYMBOL_MODE, SymbolMode.FONT);

                    if (m_fontPen.getChar() != 0)
                        m_rendition.setValue(Rendition.SYMBOL_STRING, Character.toString(m_fontPen.getChar()));

                    m_rendition.setValue(Rendition.FONT_SIZE, m_fontPen.getPointSize());
                    m_rendition.setValue(Rendition.SYMBOL_FOREGROUND, m_fontPen.getForegroundColor());
                    m_rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);

                    // 2.0 marks bold and 1.0 normal weight.
                    m_rendition.setValue(Rendition.FONT_WEIGHT, m_fontPen.isBold() ? 2.0 : 1.0);

                    m_rendition.setValue(Rendition.FONT_STYLE, m_fontPen.getItalics() ? FontStyle.ITALIC : FontStyle.NORMAL);

                    float fAngle = m_fontPen.getAngle();

                    // The rotation is set only for a non-zero angle. The angle is negated in
                    // radians, so 90 becomes -π/2, which in Java2D's y-down device space turns
                    // counter-clockwise.
                    if (fAngle != 0.0f)
                        m_rendition.setValue(Rendition.SYMBOL_TRANSFORM, AffineTransform.getRotateInstance(Math.toRadians(-fAngle)));

                    m_rendition.setValue(Rendition.FONT_STYLE, m_fontPen.getItalics() ? FontStyle.ITALIC : FontStyle.NORMAL);

                    // Bit 1 is underline, and no other decoration bit is set.
                    int textDecorations = 0;

                    // underline
                    if (m_fontPen.getUnderline())
                        textDecorations |= 1;

                    m_rendition.setValue(Rendition.TEXT_DECORATIONS, new Integer (textDecorations));

                    if (m_fontPen.hasDropShadow())
                    {
                        // TODO: Create the drop shadow
                    }

                    if (m_fontPen.isAllCaps())
                    {
                        // TODO: Draw the text in capitals
                    }

                    if (m_fontPen.isDoubleSpace())
                    {
                        // TODO: Find some way to specify that we want the text to be double spaced
                    }

                    // Border takes precedence over box, and box over halo. Border always uses a
                    // black background, whatever the FontPen's background colour.
                    if (m_fontPen.getBorder())
                    {
                        m_rendition.setValue(Rendition.FILTER_EFFECTS, FilterEffects.HALO);
                        m_rendition.setValue(Rendition.SYMBOL_BACKGROUND, Color.BLACK);
                        m_rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);
                    }
                    else if (m_fontPen.getBox())
                    {
                        m_rendition.setValue(Rendition.FILTER_EFFECTS, FilterEffects.BOX);
                        m_rendition.setValue(Rendition.SYMBOL_BACKGROUND, m_fontPen.getBackgroundColor());
                        m_rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);
                    }
                    else if (m_fontPen.hasHalo())
                    {
                        m_rendition.setValue(Rendition.FILTER_EFFECTS, FilterEffects.HALO);

                        // A black halo is drawn in white instead
                        if (Color.BLACK.equals(m_fontPen.getBackgroundColor()))
                            m_rendition.setValue(Rendition.SYMBOL_BACKGROUND, Color.WHITE);
                        else
                            m_rendition.setValue(Rendition.SYMBOL_BACKGROUND, m_fontPen.getBackgroundColor());

                        m_rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, 1);
                    }
                    else
                        m_rendition.setValue(Rendition.FILTER_EFFECTS, FilterEffects.NONE);
                    break;
                case 6: // bitmap symbol
                {
                    m_bitmapSymbol = (BitmapSymbol)style;

                    Size size = new Size(m_bitmapSymbol.getPointSize());
                    String fileName = m_bitmapSymbol.getFileName();

                    // A file name selects a custom image through a "custsymb:" URL. Without one,
                    // the default symbol character is drawn in the bitmap symbol's colour and
                    // size.
                    if (fileName != null)
                    {
                        m_rendition.setValue(Rendition.COLOR_REPLACEMENT_MODE, ColorReplacmentMode.CUSTOMSYMBOL);
                        m_rendition.setValue(Rendition.SYMBOL_MODE, SymbolMode.IMAGE);
                        m_rendition.setValue(Rendition.SYMBOL_BACKGROUND, Color.WHITE);
                        m_rendition.setValue(Rendition.SYMBOL_URL, "custsymb:" + fileName); //$NON-NLS-1$

                        // Styles 1, 2, 3 and the default set the size, while 4 to 7 leave it
                        // unset. Background opacity is 1 for 1, 3, 5 and 7, and 0 otherwise. The
                        // symbol colour is applied only for 2, 3, 6 and 7.
                        switch (m_bitmapSymbol.getCustomStyle())
                        {
                            case 1:
                                m_rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 1.0);
                                m_rendition.setValue(Rendition.SYMBOL_SIZE, size);
                                break;
                            case 2:
                                m_rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0.0);
                                m_rendition.setValue(Rendition.SYMBOL_FOREGROUND, m_bitmapSymbol.getColor());
                                m_rendition.setValue(Rendition.SYMBOL_SIZE, size);
                                break;
                            case 3:
                                m_rendition.setValue(Rendition.SYMBOL_FOREGROUND, m_bitmapSymbol.getColor());
                                m_rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 1.0);
                                m_rendition.setValue(Rendition.SYMBOL_SIZE, size);
                                break;
                            case 4:
                                m_rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0.0);
                                break;
                            case 5:
                                m_rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 1.0);
                                break;
                            case 6:
                                m_rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0.0);
                                m_rendition.setValue(Rendition.SYMBOL_FOREGROUND, m_bitmapSymbol.getColor());
                                break;
                            case 7:
                                m_rendition.setValue(Rendition.SYMBOL_FOREGROUND, m_bitmapSymbol.getColor());
                                m_rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 1.0);
                                break;
                            default:
                                m_rendition.setValue(Rendition.SYMBOL_SIZE, size);
                                m_rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, 0.0);
                                break;
                        }
                    }
                    else
                    {
                        RenditionFactory.mergeSymbol(m_rendition, Symbol.DEFAULT_SYMBOL.getChar(), m_bitmapSymbol.getColor(), m_bitmapSymbol.getPointSize(), Symbol.DEFAULT_SYMBOL.getAngle());
                    }
                    break;
                }
                default:
                    throw new RuntimeException ("Unknown style type: " + styles[i].getType()); //$NON-NLS-1$
            }
        }
    }

    /** a copy constructor */
    public TABRendition (TABRendition rendition)
    {
        // The argument must not be null, because its fields are read directly. Each part and the
        // wrapped rendition are copied, so setValue on the copy leaves the source as it was.
        if (rendition.m_brush != null)
            m_brush = new Brush(rendition.m_brush);

        if (rendition.m_font != null)
            m_font = new Font(rendition.m_font);

        if (rendition.m_fontPen != null)
            m_fontPen = new FontPen(rendition.m_fontPen);

        if (rendition.m_pen != null)
            m_pen = new Pen(rendition.m_pen);

        if (rendition.m_symbol != null)
            m_symbol = new Symbol(rendition.m_symbol);

        if (rendition.m_bitmapSymbol != null)
            m_bitmapSymbol = new BitmapSymbol(rendition.m_bitmapSymbol);

        // The dirty flag is carried over, so a copy of an edited rendition still equals it.
        m_bIsDirty = rendition.m_bIsDirty;

        m_rendition = rendition.m_rendition.getCopy();
    }

    /**
     * Creates a TABRendition with a pen.
     * @param nPenWidthPixels the width in pixels of the pen stroke
     * @param stylePen
     * @param istylePenColor  the pen color
     */
    public TABRendition (float nPenWidthPixels, int stylePen, Color istylePenColor)
    {
        this (new Style[] {new Pen (nPenWidthPixels, stylePen, istylePenColor)});
    }

    /**
     * Creates a TABRendition with a pen.
     *
     * @param nPenWidthPixels the width in pixels of the pen stroke
     * @param stylePen
     * @param istylePenColor  the pen color
     */
    public TABRendition (int nPenWidthPixels, int stylePen, Color istylePenColor)
    {
        this (new Style[] {new Pen (nPenWidthPixels, stylePen, istylePenColor)});
    }

    /**
     * Creates a TABRendition with a pen and a brush.
     *
     * @param nPenWidthPixels the width in pixels of the pen stroke
     * @param stylePen 
     * @param istylePenColor  the pen color
     * @param nBrushPenWidth
     * @param istyleBackgroundColor       the background color (fill color / hatched color)
     * @param istyleForeground Color
     * @param bTransparent
     */
    public TABRendition (float nPenWidthPixels, int stylePen, Color istylePenColor, int nBrushPenWidth, Color istyleBackgroundColor, Color istyleForeground, boolean bTransparent)
    {
        // The brush width is cast to short, so values outside its range wrap: 40000 becomes
        // -25536.
        this (new Style[]
              {new Pen (nPenWidthPixels, stylePen, istylePenColor),
               new Brush(istyleBackgroundColor, istyleForeground, bTransparent, (short)nBrushPenWidth)});
    }

    /**
     * Creates a TABRendition with a pen and a brush.
     *
     * @param nPenWidthPixels the width in pixels of the pen stroke
     * @param stylePen 
     * @param istylePenColor  the pen color
     * @param nBrushPenWidth
     * @param istyleBackgroundColor       the background color (fill color / hatched color)
     * @param istyleForeground Color
     * @param bTransparent
     */
    public TABRendition (int nPenWidthPixels, int stylePen, Color istylePenColor, int nBrushPenWidth, Color istyleBackgroundColor, Color istyleForeground, boolean bTransparent)
    {
        // The same short cast applies here: 40000 becomes -25536.
        this (new Style[]
              {new Pen (nPenWidthPixels, stylePen, istylePenColor),
               new Brush(istyleBackgroundColor, istyleForeground, bTransparent, (short)nBrushPenWidth)});
    }

    /**
     * Creates a TABRendition with a font and a font label style.
     *
     * @param nFontNumber the character drawn by this rendition
     * @param nPointSize the size of this rendition in points.
     * @param istyleFontColor  the color the rendition draws in.
     * @param nFontStyle
     * @param istyleBackgroundColor  the color that the TABRendition draws around the rendered string.
     *                     This is only applied if the 'styleBackground' flag in the 'fontStyle' parameter.
     * @param sFontName
     */
    public TABRendition(char nFontNumber, Color istyleFontColor, Color istyleBackgroundColor,
                        int nPointSize, String sFontName, int nFontStyle)


    {

        int nPointFontStyle = nFontStyle & 0x000000ff;
        // Same split as the label constructor: 0x0300 gives label style 6.
        int nLabelStyle = (nFontStyle & 0x0000ff00) >> 7;
        // Angle 0.0f means init sets no SYMBOL_TRANSFORM.
        FontPen fontPen = new FontPen(nFontNumber, nPointSize, nPointFontStyle, nLabelStyle, istyleFontColor,
                                      istyleBackgroundColor, 0.0f);
        Style[] styles = new Style[] {new Font (sFontName), fontPen};

        init (styles);
    }

    /**
     * Creates a TABRendition with a symbol.
     * @param nSymbolNumber
     * @param istyleSymbolColor
     * @param nSymbolPointSize
     */
    public TABRendition (char nSymbolNumber, Color istyleSymbolColor, int nSymbolPointSize)
    {
        this (new Style[]
              {new Symbol (nSymbolNumber, nSymbolPointSize, istyleSymbolColor)});
    }

    /**
     * Tests another object for equality against this TABRendition
     * @param rhs the other object that this TABRendition is being compared to
     * @return true if the other object is an equal TABRendition
     */
    public boolean equals(Object rhs)
    {

        if (!(rhs instanceof TABRendition))
            return false;

        TABRendition other = (TABRendition)rhs;

        // The dirty flag takes part in equality. Two renditions built from the same styles differ
        // once setValue has been called on one of them.
        return (m_bIsDirty == other.m_bIsDirty
                && ObjectUtils.equals (m_brush, other.m_brush)
                && ObjectUtils.equals (m_font, other.m_font)
                && ObjectUtils.equals (m_fontPen, other.m_fontPen)
                && ObjectUtils.equals (m_pen, other.m_pen)
                && ObjectUtils.equals (m_symbol, other.m_symbol)
                && ObjectUtils.equals (m_bitmapSymbol, other.m_bitmapSymbol)
                && ObjectUtils.equals (m_rendition, other.m_rendition));
    }

    /**
     * Returns the hashcode for this TABRendition
     * @return the hashcode
     */
    public int hashCode ()
    {
        int nHashCode = 17;

        // Combined with multiplier 37. A null part adds nothing rather than a fixed value.
        nHashCode = 37*nHashCode + ObjectUtils.hashCode(m_bIsDirty);

        if (m_brush != null)
            nHashCode = 37*nHashCode + m_brush.hashCode();

        if (m_pen != null)
            nHashCode = 37*nHashCode + m_pen.hashCode();

        if (m_font != null)
            nHashCode = 37*nHashCode + m_font.hashCode();

        if (m_fontPen != null)
            nHashCode = 37*nHashCode + m_fontPen.hashCode();

        if (m_symbol != null)
            nHashCode = 37*nHashCode + m_symbol.hashCode();

        if (m_bitmapSymbol != null)
            nHashCode = 37*nHashCode + m_bitmapSymbol.hashCode();

        return nHashCode;
    }

    public Rendition getCopy()
    {
        return new TABRendition(this);
    }

    public Object getValue(Property pProperty)
    {
        return m_rendition.getValue(pProperty);
    }

    public void setValue(Property pProperty, Object oValue)
    {
        m_rendition.setValue(pProperty, oValue);
        // Any setValue marks the rendition dirty, even one that stores the value already held.
        m_bIsDirty = true;
    }

    /**
     * A TABRendition always reports itself as usable, so a merge of renditions never treats it as
     * absent.
     */
    public boolean isNull()
    {
        return false;
    }

    public boolean isDirty()
    {
        return m_bIsDirty;
    }

    /**
     * Returns the Brush part of this TABRendition
     */
    public Brush getBrush()
    {
        // Style getters return the held parts themselves, not copies.
        return m_brush;
    }

    /**
     * Returns the Font part of this TABRendition
     */
    public Font getFont()
    {
        return m_font;
    }

    /**
     * Returns the FontPen part of this TABRendition
     */
    public FontPen getFontPen()
    {
        return m_fontPen;
    }

    /**
     * Returns the Pen part of this TABRendition
     */
    public Pen getPen()
    {
        return m_pen;
    }

    /**
     * Returns the Rendition that this TABRendition is wrapping.
     * @return the wrapped Rendition
     */
    public Rendition getRendition()
    {
        // Returns the wrapped object itself. Changes made through it do not set the dirty flag.
        return m_rendition;
    }

    /**
     * Returns the Symbol part of this TABRendition
     */
    public Symbol getSymbol()
    {
        return m_symbol;
    }

    public BitmapSymbol getBitmapSymbol()
    {
        return m_bitmapSymbol;
    }

    // -------------
    // private data
    // -------------

    private static final Style[] DEFAULT_STYLES = new Style[]
        {Pen.DEFAULT_PEN,
         Brush.DEFAULT_BRUSH,
         Font.DEFAULT_FONT,
         Symbol.DEFAULT_SYMBOL};
    /**
     * This must stay below DEFAULT_STYLES. Static fields initialize in textual order, so above it
     * the array would still be null and init would throw.
     */
    private static final TABRendition DEFAULT_RENDITION = new TABRendition (DEFAULT_STYLES);


    private Pen     m_pen;
    private Brush   m_brush;
    private Font    m_font;
    private FontPen  m_fontPen;
    private Symbol  m_symbol;
    private BitmapSymbol m_bitmapSymbol;

    /**
     * The Rendition that this TABRendition wraps.
     */
    private Rendition m_rendition;
    private boolean m_bIsDirty;

}

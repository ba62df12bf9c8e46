/*
 * Turns a map Symbol into drawing settings on a Rendition, either as a font glyph or as an image
 * file. Callers must call setSymbol and setRendition(Rendition) before build, which branches on
 * whether the symbol names a bitmap. The constructor derives the custom symbol folder and its
 * locator from the code source location. For images, it tries several places in a fixed order and
 * falls back to an error image. Exceptions thrown while filling the rendition are logged and
 * swallowed, so the rendition may be left partly set.
 */
package com.obbelio.map.loader;

import com.obbelio.locate.CustomSymbolLocator;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.MapUtils;
import com.obbelio.map.om.Symbol;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SymbolRenditionBuilder implements Builder {

    public final static String ROOT_PACKAGE = "/com";

    public final static String SYMBOLS_ERROR_IMAGE = "Error/imageError.gif";

    public final static String SYMBOLS_CUSTOM_PATH = "symbols/Custom/";

    private static Log log = LogFactory.getLog(com.obbelio.map.loader.SymbolRenditionBuilder.class);

    private Symbol symbol = null;

    private Rendition rendition = null;

    /**
     * Resolution passed to MapUtils when symbol sizes are turned into pixels; -1 until the
     * constructor sets it.
     */
    private int resolution = -1;

    /**
     * Set once by setLocator in the constructor, so it is non-null whenever a bitmap lookup runs.
     */
    private File customSymbolDir;

    private CustomSymbolLocator locator;

    public SymbolRenditionBuilder(int resolution) {
        this.resolution = resolution;

        setLocator();
    }

    public void build() {
        setRendition();
    }

    public void setRendition() {

        // The symbol is read outside the try block, so a null symbol fails here instead of being
        // logged.
        if (symbol.getBitmapName() != null) {
            setRenditionForBitmapSymbol();
        } else {
            try {
                Font font = symbol.getFont();

                rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, new Float(1));
                rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, new Float(1));

                int shape = symbol.getShape();

                // For a compatible symbol, the glyph code moves up by one and the font gets the
                // outline style, which later selects the black halo branch.
                if (symbol.isCompatible()) {
                    shape++;
                    font.setStyles(Font.WOR_OUTLINE);
                }

                // shape 32 is a blank character: the symbol is drawn fully transparent
                if (shape != 32) {
                    rendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);

                    // The symbol description is mapped to a real font family through the shared
                    // table, and the description itself is used when it has no entry.
                    String realFontName = (String) Symbol.getFontCorresponding().get(symbol.getDescription());

                    if (realFontName == null) {
                        realFontName = symbol.getDescription();
                    }

                    rendition.setValue(Rendition.FONT_FAMILY, realFontName);

                    rendition.setValue(Rendition.FONT_SIZE,
                            new Distance(MapUtils.transformFontSizeToPixels(this.resolution, symbol.getSize()), LinearUnit.point));

                    rendition.setValue(Rendition.SYMBOL_FOREGROUND, new Color(symbol.getColor()));

                    rendition.setValue(Rendition.SYMBOL_STRING, String.valueOf((char) shape));

                    if (font.isBold()) {
                        rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.NONE);
                    }

                    if (font.getRotation() != 0) {
                        AffineTransform transform = new AffineTransform();
                        // The rotation is negated before conversion, so a font rotation of 90
                        // becomes a transform of -π/2 radians.
                        transform.rotate(Math.toRadians(font.getRotation() * -1));

                        rendition.setValue(Rendition.SYMBOL_TRANSFORM, transform);
                    }

                    if (font.isUnderline()) {
                        rendition.setValue(Rendition.TEXT_DECORATIONS, 1);
                    }

                    // Only one effect applies, checked in this order: outline gives a black halo,
                    // halo a white one and shadow a gray one.
                    if (font.isOutline()) {
                        rendition.setValue(Rendition.SYMBOL_BACKGROUND, Color.black);
                        rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
                    } else if (font.isHalo()) {
                        rendition.setValue(Rendition.SYMBOL_BACKGROUND, Color.white);
                        rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
                    } else if (font.isShadow()) {
                        rendition.setValue(Rendition.SYMBOL_BACKGROUND, Color.gray);
                        rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.HALO);
                    } else {
                        rendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.NONE);
                    }
                } else {
                    rendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
                    rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, new Float(0));
                    rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, new Float(0));
                }
            } catch (Exception e) {
                log.error("", e);
            }

        }
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public Rendition getRendition() {
        return rendition;
    }

    public void setRendition(Rendition rendition) {
        this.rendition = rendition;
    }

    public void setRenditionForBitmapSymbol() {
        try {
            String image = symbol.getBitmapName().trim();

            // Image mode is set before any lookup, so it holds even if no image file is found.
            this.rendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.IMAGE);
            this.rendition.setValue(Rendition.COLOR_REPLACEMENT_MODE, Rendition.ColorReplacmentMode.NONE);

            URL url = null;

            if (image.startsWith("http")) {

                url = new URL(image);

            } else {

                String img = image;

                if (img.toLowerCase().endsWith(".bmp")) {

                    // A ".bmp" name is swapped for its ".gif" twin, so "tree.bmp" is looked up as
                    // "tree.gif".
                    img = image.substring(0, image.lastIndexOf(".")) + ".gif";
                }

                File aSymbol = new File(img);

                if (!aSymbol.exists()) {

                    // If the file is not in the path given by the workspace,
                    // it is searched in the Custom symbols folder
                    aSymbol = new File(customSymbolDir, img);

                }

                if (aSymbol.isFile()) {

                    url = aSymbol.toURL();

                } else {

                    // When neither the given path nor the custom folder holds a file, the locator
                    // gets the converted name to search with.
                    aSymbol = locator.locate(img);

                    if (aSymbol != null) {

                        url = aSymbol.toURL();
                    }
                }
            }

            if (url == null) {

                // Classpath fallback: the last three characters are replaced by "gif", so
                // "tree.bmp" becomes "symbols/Custom/tree.gif".
                String harcodedPath = SYMBOLS_CUSTOM_PATH + image.substring(0, image.length() - 3) + "gif";
                url = this.getClass().getClassLoader().getResource(harcodedPath);

            }

            if (url == null) {

                log.info("The image '" + image + "' does not exist so a default image was used instead.");
                // The last resort is the error image under the parent of the custom symbol folder.
                url = new File(customSymbolDir.getParent(), SYMBOLS_ERROR_IMAGE).toURL();
            }

            if (url != null) {
                this.rendition.setValue(Rendition.SYMBOL_URL, url.toString());
            }

            int size = MapUtils.transformFontSizeToPixels(this.resolution, symbol.getSize());

            log.debug("Symbol image '" + image + "' url: " + url);

            // scale the image so that its width matches the symbol size
            BufferedImage img = ImageIO.read(url);
            // The scale is the pixel size divided by the image width, so a 48-pixel-wide image
            // with a size of 24 gets a scale of 0.5.
            double scale = (double) size / img.getWidth();

            AffineTransform t = new AffineTransform();
            t.scale(scale, scale);

            this.rendition.setValue(Rendition.SYMBOL_TRANSFORM, t);

            this.rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, new Float(1));
            this.rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, new Float(1));

            switch (symbol.getCustomStyle()) {

            default: {
                this.rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, new Float(1));
                this.rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, new Float(1));
            }
            }
        } catch (Exception e) {
            log.error("", e);
        }

    }

    private void setLocator() {

        // The code source location gives a directory or archive path, which is cut at the first
        // "/com", even if "/com" only starts a longer folder name.
        String pathToClass = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();

        if (pathToClass.indexOf(ROOT_PACKAGE) != -1) {

            // For example, "/opt/app/com/lib/x.jar" becomes "/opt/app", and the custom folder
            // becomes "/opt/app/symbols/Custom/".
            pathToClass = pathToClass.substring(0, pathToClass.indexOf(ROOT_PACKAGE));
        }

        this.customSymbolDir = new File(pathToClass, SYMBOLS_CUSTOM_PATH);

        this.locator = new CustomSymbolLocator(this.customSymbolDir);
    }
}

package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.util.StringUtil;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;
import com.zalberio.xmlprot.mxtj.Rendering;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SignatureRenderer {

    // text to be displayed
    private String text = "Aa"; // 2 alphabets characters

    // signature text
    private String signature = "Aa"; // 2 alphabets characters

    // scale label
    private String label = "Aa"; // 2 alphabets characters

    /**
     * Parallel to metricUnitsVal: the factor to metres for each abbreviation sits at the same
     * index, and lookup reads both arrays.
     */
    private String[] metricUnitsAbr = { "km", "m", "cm", "mm" };

    private double[] metricUnitsVal = { 1000.0, 1.0, 0.01, 0.001 };

    /**
     * Length of the scale bar in pixels. computeScale resets it to 40, the span between its two
     * sample points, then scales it so the bar matches the rounded label value; paint and
     * paintScale read it.
     */
    private double scaleWidthInPixel = 40.0;

    private final Color fillColor = new Color(22, 101, 185);

    /**
     * Used both as the left and top padding of the bar and as extra width and height added to the
     * image sizes.
     */
    private final int vOffset = 5;
    /**
     * Number of fraction digits kept beyond the leading zeros when a distance below 0.5 is
     * formatted; needing more than MAX_FRACTION_DIGITS turns the label into N/A.
     */
    private int SIGNIFIANT_FRACTION_DIGITS = 2, MAX_FRACTION_DIGITS = 10;

    /**
     * Shared formatter; computeScale changes its maximum fraction digits, and that setting stays
     * for later calls.
     */
    private NumberFormat nf = NumberFormat.getInstance();
    /**
     * Bar height in pixels; both images are height + vOffset + 15 = 25 pixels tall.
     */
    private final int height = 5;

    /**
     * Pixel width of text as measured by fontMetrics; computeScale sets it and getSignature uses
     * it to size the label image.
     */
    private int width = 0;

    private ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.navigator.wsnav.LocaleStrings");

    /**
     * Matches the 12-point Helvetica font in getSignature's rendition, so the width measured here
     * fits the rendered label.
     */
    private Font font = new Font("Helvetica", Font.PLAIN, 12);

    private FontMetrics fontMetrics;

    private static final Log log = LogFactory.getLog(SignatureRenderer.class);

    /**
     * Both flags are set from the workspace by verifyListeners; computeScale and getSignature read
     * them to choose the text and the images to produce.
     */
    private boolean hasSignature = false;

    private boolean hasScale = false;

    public SignatureRenderer() {
        signature = ResourceBundle.getBundle("build").getString("copyright");
        text = signature;
        fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

    }

    public void computeScale(MapWrapper map) {
        try {

            // Compute the numeric distance between two points in screen units
            MapJ mj = map.getMapJ();
            DoubleRect r = mj.getDeviceBounds();
            Dimension d = new Dimension((int) r.width(), (int) r.height());

            double zoom = mj.getZoom();

            String unitAbbr = map.getWorkspace().getGeoset().getDisplayDistanceUnit();

            LinearUnit displayUnits = UnitFactory.createLinearUnit(unitAbbr);

            // Two screen points 20 pixels left and right of the device centre, 40 pixels apart,
            // are converted to map coordinates, so their spherical distance is the ground length
            // of a 40-pixel bar.
            DoublePoint start = new DoublePoint(mj.getDeviceBounds().center().x - 20, mj.getDeviceBounds().center().y);
            DoublePoint end = new DoublePoint(mj.getDeviceBounds().center().x + 20, mj.getDeviceBounds().center().y);
            start = mj.transformScreenToNumeric(start);
            end = mj.transformScreenToNumeric(end);

            scaleWidthInPixel = 40;

            double horizontalSpaceForScale = mj.sphericalDistance(end, start);

            String distanceUnit = displayUnits.getAbbreviation();

            // if base unit is "m", then use suitable mapj unit i.e choose from
            // mm, cm, m or km

            if (distanceUnit.endsWith("m")) {

                // The distance is taken as being in distanceUnit, converted to kilometres with the
                // lookup factor, then moved to a readable unit: 0.0004 km becomes 40 cm, 0.25 km
                // becomes 250 m, and 3.2 km stays in km. An abbreviation ending in m that is not
                // in the table makes lookup throw, and the catch below logs it.
                horizontalSpaceForScale = (horizontalSpaceForScale * lookup(distanceUnit)) / 1000.0;

                if (horizontalSpaceForScale < 0.001) {
                    horizontalSpaceForScale *= 100000;
                    distanceUnit = "cm";
                } else if (horizontalSpaceForScale < 1) {
                    horizontalSpaceForScale *= 1000;
                    distanceUnit = "m";
                } else {
                    distanceUnit = "km";
                }

            }
            // Rounds to a whole number; a positive distance below 0.5 rounds to 0 and takes the
            // fractional path.
            long scaleWidth = Math.round(horizontalSpaceForScale);

            // check if the number can be displayed
            if (scaleWidth == 0 && horizontalSpaceForScale > 0) {

                // Example: 0.003 gives 4 digits, so the label reads 0.003 and the bar is rescaled
                // by the ratio of the formatted value to the exact one, which is 1 here, so the
                // bar stays at 40 pixels.
                int nMaxDigitToShow = getNDigitToShow(horizontalSpaceForScale);
                if (nMaxDigitToShow > MAX_FRACTION_DIGITS) {
                    label = "N/A";
                    scaleWidthInPixel = 0;
                    return;
                } else {
                    nf.setMaximumFractionDigits(nMaxDigitToShow);
                    // The formatted text is parsed back, with a comma decimal separator turned
                    // into a point, so the bar length matches the rounded number the label shows.
                    double tmpDbl = new Double(nf.format(horizontalSpaceForScale).replace(',', '.')).doubleValue();
                    label = "" + nf.format(horizontalSpaceForScale) + " " + distanceUnit;
                    scaleWidthInPixel = scaleWidthInPixel * tmpDbl / horizontalSpaceForScale;
                }

            } else {

                // for a scale to look pretty, we need value to be nice to read

                long tmpLng = makeRoundNumber(scaleWidth);
                // Example: 137 km rounds to 100 km, so the label reads 100 km and the bar shrinks
                // to 40 × 100 / 137 ≈ 29 pixels.
                label = "" + tmpLng + " " + distanceUnit;

                scaleWidthInPixel = scaleWidthInPixel * tmpLng / horizontalSpaceForScale;
            }

        } catch (Exception e) {
            // Any failure, including an unknown unit from lookup, is logged with the decoded
            // workspace key, and the text is still rebuilt below from the label currently held.
            String id = map.getWorkspace().getKey();
            id = StringUtil.decode(id);
            log.error("", new MapException(id, e));
        }

        // With both flags the scale label is prefixed to the signature text. With neither flag the
        // text becomes empty and width is 0.
        if (hasSignature && hasScale) {
            text = label + "  " + signature;
        } else if (hasScale) {
            text = label;
        } else if (!hasSignature) {
            text = "";
        } else {
            text = signature;
        }

        // The measured width later sets the width of the label image in getSignature.
        width = getWidth(text);

    }

    private int getWidth(final String txt) {
        return fontMetrics.stringWidth(txt);
    }

    /**
     * Counts the multiplications by 10 needed to exceed 1, then adds SIGNIFIANT_FRACTION_DIGITS.
     * For 0.003 the loop passes 0.03 and 0.3 before reaching 3, so nPos is 2 and the result is 4.
     * computeScale calls it only with a positive value.
     */
    private int getNDigitToShow(double num) {
        if (num == 0.0) {
            return SIGNIFIANT_FRACTION_DIGITS;
        }
        int nPos = 0;
        while (true) {
            num *= 10;
            if (num > 1.0) {
                return nPos + SIGNIFIANT_FRACTION_DIGITS;
            }
            nPos++;
        }
    }

    /**
     * Values under 10 are kept. Values under 100 round half up to tens, so 45 gives 50 and 44
     * gives 40. Larger values round half up to hundreds, so 1250 gives 1300 and 149 gives 100.
     */
    private long makeRoundNumber(long num) {
        if (num < 10) {
            return num;
        }

        long tmp = 0;

        if (num < 100) {
            tmp = num / 10;
            if (num % 10 > 4) {
                tmp++;
            }
            return tmp * 10;
        }

        tmp = num / 100;
        if (num % 100 > 49) {
            tmp++;
        }

        return tmp * 100;

    }

    /**
     * Returns the factor to metres for an abbreviation from the parallel arrays; an unknown
     * abbreviation throws.
     */
    private double lookup(String unit) {

        for (int ii = 0; ii < metricUnitsAbr.length; ii++) {
            if (metricUnitsAbr[ii].equals(unit)) {
                return metricUnitsVal[ii];
            }
        }

        // if there's no match throw exception
        throw new RuntimeException("Unkown unit");
    }

    /**
     * The image is 10 pixels wider than the bar to leave room for the 7-pixel left margin, and it
     * is 25 pixels tall like the label image. The drawing depends on the bar length set by
     * computeScale; on failure the error is logged and a blank image is returned.
     */
    public BufferedImage paintScale(MapWrapper map, LocalRenderer renderer) {
        int lScaleWidth = (int) scaleWidthInPixel + 10;
        BufferedImage imgScale = new BufferedImage(lScaleWidth, height + vOffset + 15, BufferedImage.TYPE_INT_ARGB);
        try {

            Graphics2D g2 = (Graphics2D) imgScale.getGraphics();

            MapJ mj = map.getMapJ();
            DoubleRect r = mj.getDeviceBounds();
            Dimension d = new Dimension((int) r.width(), (int) r.height());

            double zoom = mj.getZoom();

            String unitAbbr = map.getWorkspace().getGeoset().getDisplayDistanceUnit();

            LinearUnit displayUnits = UnitFactory.createLinearUnit(unitAbbr);
            double zoomInDisplayUnits = displayUnits.convert(zoom, mj.getDistanceUnits());

            paint(g2, d, zoomInDisplayUnits, displayUnits.getAbbreviation());

        } catch (Exception e) {
            String id = map.getWorkspace().getKey();
            id = StringUtil.decode(id);
            log.error("", new MapException(id, e));
        }
        return imgScale;
    }

    public void paint(Graphics g, Dimension d, double zoom, String distanceUnit) {
        // The bar sits at x = 7 and y = 16 and is five pixels tall, so it ends at 21 inside the
        // 25-pixel image; the grey outline is drawn over the same rectangle after the fill.
        int y = 21;

        // fill the scale bar
        g.setColor(fillColor);
        g.fillRect(vOffset + 2, y - vOffset, (int) scaleWidthInPixel, height);

        g.setColor(new Color(217, 217, 217));
        // draw the box
        g.drawRect(vOffset + 2, y - vOffset, (int) scaleWidthInPixel, height);

    }

    /**
     * verifyListeners must run before computeScale, which reads the flags. computeScale must run before
     * the image is sized, because it sets width. The result is null when neither scale nor
     * signature is enabled.
     */
    public BufferedImage getSignature(MapWrapper map) throws Exception {

        // Every label feature gets this fixed primary key; each fresh MapJ receives only one
        // feature.
        PrimaryKey pk = new PrimaryKey(new Attribute("bob"));

        verifyListeners(map);

        computeScale(map);

        Rendition rendition = RenditionImpl.getDefaultRendition();
        String renditionKey = "<Style><rendition><style font-family=\"Helvetica\" font-size=\"12.0\" filter=\"halo\" symbol-foreground=\"black\" symbol-foreground-opacity=\"1.0\" symbol-background=\"white\" symbol-background-opacity=\"1.0\" /></rendition></Style>";
        // The rendition key yields a 12-point Helvetica style with black text on a white halo and
        // no symbol, which is what buildFeature requires before it adds the label.
        rendition = RenditionUtil.create(renditionKey);

        // A new MapJ is built on each call, so features from earlier calls are absent, and its
        // first layer is the annotation layer from createMapJ.
        MapJ mapj = createMapJ();
        BufferedImage image = new BufferedImage(width + vOffset, height + vOffset + 15, BufferedImage.TYPE_INT_ARGB);
        BufferedImage imgAll = null;
        FeatureLayer alayer = (FeatureLayer) mapj.getLayers().get(0);
        try {
            // Device bounds are set to the image size so the rendering covers exactly this image.
            mapj.setDeviceBounds(new DoubleRect(0.0, 0.0, width + vOffset, height + vOffset + 15));
            buildFeature(mapj, alayer, rendition, pk);

            LocalRenderer renderer = new LocalRenderer(image);

            int color = new Color(202, 202, 202, 0).getRGB();
            Color transColor = new Color(color);
            String mimeType = "image/png";
            ImageRequestComposer imageRQ = ImageRequestComposer.create(mapj, 256, new Color(transColor.getRed(),
                    transColor.getBlue(), transColor.getGreen(), 0), mimeType);

            imageRQ.setTransparency(0.0);
            imageRQ.setRendering(Rendering.QUALITY);

            renderer.render(imageRQ);
            image.flush();

            // With scale enabled, the bar image goes on the left and the label image follows at
            // its right edge; with only the signature, the label image is copied alone.
            BufferedImage imgScale = paintScale(map, renderer);
            if (hasScale) {
                imgAll = new BufferedImage(imgScale.getWidth() + image.getWidth(), height + vOffset + 15,
                        BufferedImage.TYPE_INT_ARGB);
                imgAll.createGraphics().drawImage(imgScale, 0, 0, null);
                imgAll.createGraphics().drawImage(image, imgScale.getWidth(), 0, null);
                imgAll.flush();
            } else if (hasSignature) {
                imgAll = new BufferedImage(image.getWidth(), height + vOffset + 15, BufferedImage.TYPE_INT_ARGB);
                imgAll.createGraphics().drawImage(image, 0, 0, null);
                imgAll.flush();
            }

        } catch (Throwable e) {
            throw e;
        }
        return imgAll;
    }

    /**
     * Builds a MapJ with one annotation layer named obbelio, whose table has a single Label column
     * and is backed by a local annotation data provider; getSignature takes this layer as index 0.
     */
    private MapJ createMapJ() throws Exception {

        MapJ mapj = new MapJ();
        String annotationLayerName = "obbelio";

        TableInfoImpl tableInfo = new TableInfoImpl(annotationLayerName,
                mapj.getDisplayCoordSys(), new String[]{"Label"}, // field name
                new int[]{0x07}, // field type
                1,
                new int[]{0},
                false
                );
        AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper(tableInfo);

        AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(annotationLayerName);

        LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
        mapj.getLayers().addLayer(dpr, atdh, // table description

                annotationLayerName);
        return mapj;

    }

    /**
     * A rendition that carries a symbol or lacks a font family leaves the layer empty, so the
     * rendered label image stays blank.
     */
    private void buildFeature(MapJ mapj, FeatureLayer aLayer, Rendition rendition, PrimaryKey pk) throws Exception {

        // Build the label feature only for a font style without a symbol
        if ((rendition.getValue(Rendition.SYMBOL_STRING) == null) && (rendition.getString(Rendition.FONT_FAMILY) != null)) {

            buildFontFeature(mapj, aLayer, rendition, pk);
        }

    }

    /**
     * Places one point feature at the origin whose only attribute is the current text, combining
     * the fixed symbol rendition with the label rendition; auto-labelling is switched on after the
     * feature is added.
     */
    private void buildFontFeature(MapJ mapj, FeatureLayer aLayer, Rendition labelRendition, PrimaryKey pk) throws Exception {

        Rendition fontRendition = RenditionFactory.createFromMapBasic("Symbol (32,255,12,\"MapInfo Cartographic\",0,0)");

        Attribute attribute1 = new Attribute(text);
        Attribute[] attributes = new Attribute[]{attribute1};

        // Create the feature.
        Feature feature = mapj.getFeatureFactory().createPoint(new DoublePoint(0.0, 0.0), fontRendition, labelRendition,
                attributes, pk);

        // Configure Annotation FeatureLayer properties
        setLabelProperties(aLayer);

        // update map j with the label
        aLayer.addFeature(feature);
        aLayer.setAutoLabel(true);

    }

    /**
     * The label expression is the layer's first column, Label, which holds the text; labels are
     * single-line, horizontal, centred, top-aligned and have no offset.
     */
    private void setLabelProperties(FeatureLayer annotationLayer) throws Exception {

        LabelProperties labelProps = annotationLayer.getLabelProperties();
        labelProps.setLabelExpression(annotationLayer.getTableInfo().getColumnName(0));
        labelProps.setLineLabelHorizontal(true);
        labelProps.setVerticalAlignment(LabelProperties.VERT_ALIGN_TOP);
        labelProps.setOffset(new DoublePoint(0.0, 0.0));
        labelProps.setMultiLineTextMode(LabelProperties.MULTILINE_TEXT_OFF);
        labelProps.setHorizontalAlignment(LabelProperties.HORIZ_ALIGN_CENTER);

    }

    /**
     * Reads both flags from the workspace; it must run before computeScale so the text is chosen
     * from the current settings.
     */
    private void verifyListeners(MapWrapper map) {
        hasSignature = WorkspaceUtils.hasTextSignature(map.getWorkspace());
        hasScale = WorkspaceUtils.hasScaleSignature(map.getWorkspace());

    }

}

/*
 * Builds a bar chart as map features: createChartMapJ turns each entry of values into a rectangle
 * polygon in a new feature layer, placing bars side by side or stacking them upward, then gives
 * the map a rotated display coordinate system and bounds chosen from the position string.
 * getBarHeight picks stacked, fixed-stacked, normalized or default scaling, and varySizeBy applies
 * constant, log or square-root scaling. getTotal caches the sum of positive values in valuesTotal,
 * which createChartMapJ resets along with the sign flags before each build. values, brushs, width,
 * widthUnit, borderPen and position must be set first, and setBoundsForPosition reads haveNeg as
 * set while bars are created.
 */
package com.obbelio.map.graphics;

import com.obbelio.map.util.RenditionUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoubleRect;

import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class CreateBarChartCommand extends AbstractCreateChartCommand {

    /**
     * Limit in inches on both the chart height and width used for bounds; larger values are
     * clamped to this many inches, converted into linearUnit.
     */
    static final double MAX_HEIGHT = 10.0d; // in inch

    /**
     * Allowed first token of the position string; setBoundsForPosition throws AssertionError for
     * anything else.
     */
    static final List HORIZONTAL_POSITIONS = Arrays.asList(new String[]{"left", "center", "right"});

    /**
     * Allowed second token of the position string, checked the same way.
     */
    static final List VERTICAL_POSITIONS = Arrays.asList(new String[]{"above", "center", "below"});

    /**
     * getTotal() method will calculate the value once and then will use the
     * stored value.
     */
    double valuesTotal = -1d;

    DoubleRect layerBounds = null;

    /**
     * Set when a non-stacked bar has negative height; for centred charts it extends the bounds
     * below the axis.
     */
    boolean haveNeg = false;

    /**
     * Set when any drawn bar has positive height.
     */
    boolean havePos = false;

    private boolean normalized;

    private boolean stacked;

    private boolean fixedStacked;

    private String setValues;

    private double[] maxValues;

    private double[] values;

    private String[] brushs;

    private double width;

    private String widthUnit;

    private String frameBrush;

    private String borderPen;

    private String varySizeBy;

    @Override
    public MapJ createChartMapJ() throws Exception {
        // Reset the cached total and sign flags so a reused command carries nothing over from an
        // earlier build.
        valuesTotal = -1d;
        haveNeg = false;
        havePos = false;
        MapJ mapJ = createMapJ();
        FeatureLayer layer = createLayer();

        // Stacked bars each span the full width, while side-by-side bars share it equally, e.g.
        // width 3 with 4 values gives bars 0.75 wide.
        double barWidth = isStacked() ? getWidth() : getBarWidth();

        double x = 0, y = 0, maxHeight = 0d;
        // The border pen is parsed once, and each bar merges its own copy of it into its brush
        // rendition.
        Rendition border = RenditionFactory.createFromMapBasic(getBorderPen());


        // left-positioned bars are drawn in reverse order
        if (!isStacked() && getPosition().toLowerCase().indexOf("left") != -1) {
            // Counting down puts the last value at x = 0 and the first value furthest right;
            // brushs stays matched to values by index.
            for (int i = values.length - 1; i >= 0; i--) {
                Rendition rendition = RenditionUtil.createRendition(brushs[i].trim());
                Rendition borderCopy = border.getCopy();
                rendition.merge(borderCopy);
                double h = getBarHeight(i);

                Feature feature = createRectangleFeature(x, y, barWidth, h, rendition);
                layer.addFeature(feature);
                x += barWidth;

                if (!havePos)
                    havePos = h > 0;
                if (!haveNeg)
                    haveNeg = h < 0;
                // Negative bars are drawn downward from y = 0, and their absolute height still
                // counts toward maxHeight.
                maxHeight = Math.max(maxHeight, Math.abs(h));
            }
        } else {
            for (int i = 0; i < values.length; i++) {

                Rendition rendition = RenditionUtil.createRendition(brushs[i].trim());
                Rendition borderCopy = border.getCopy();
                rendition.merge(borderCopy);

                double h = getBarHeight(i);

                // in case of stacked, the 0 and negative values won't be painted
                if (isStacked() && h <= 0d)
                    continue;

                Feature feature = createRectangleFeature(x, y, barWidth, h, rendition);
                layer.addFeature(feature);
                // Stacked bars move y up by the drawn height so each sits on the previous one;
                // side-by-side bars move x along by one bar width.
                if (isStacked())
                    y += h;
                else
                    x += barWidth;


                if (!havePos)
                    havePos = h > 0;
                // Stacked bars never reach here with a negative height, since non-positive heights
                // are skipped above.
                if (!isStacked() && !haveNeg)
                    haveNeg = h < 0;

                // For stacks maxHeight becomes the total stack height, e.g. bars of 0.5 and 0.3
                // give 0.8; otherwise it is the tallest single bar.
                if (isStacked())
                    maxHeight += (h > 0) ? h : 0;
                else
                    maxHeight = Math.max(maxHeight, Math.abs(h));
            }
        }

        // The frame is added only for side-by-side charts, and a frame brush of "null" in any
        // letter case counts as no frame.
        if (!isStacked() && getFrameBrush() != null && !"null".equalsIgnoreCase(getFrameBrush())) {
            createFrameLayer();
        }

        // The vertical extent is never less than the chart width, e.g. width 2 with a tallest bar
        // of 0.5 gives maxHeight 2.
        if (maxHeight < width) {
            maxHeight = width;
        }

        /*
         * Set Device bounds.
         */
        if (maxHeight == 0)
            mapJ.setDeviceBounds(new DoubleRect(-1, -1, 1, 1));
        else
        	setBoundsForPosition(mapJ, maxHeight);
        
        
         return mapJ;
    }

    /**
     * This method sets the bounds of the mapJ object for position specified.
     * 
     * For e.g. For left position you must have width in x-direction.
     */
	void setBoundsForPosition(MapJ mapJ, double inMaxHeight)
			throws Exception {
		
		double maxHeight = inMaxHeight; //setting bounds in coordsys units, not inch
		// Comparison is done in inches, e.g. 30 cm is about 11.8 in, over the limit, so the height
		// becomes 10 in expressed in linearUnit.
		double maxHeightInInch = LinearUnit.inch.convert(inMaxHeight, linearUnit);
		if (maxHeightInInch > MAX_HEIGHT)
			maxHeight = linearUnit.convert(MAX_HEIGHT, LinearUnit.inch);

		double maxWidth = getWidth();
		double maxWidthInInch = LinearUnit.inch.convert(maxWidth, linearUnit);
		if (maxWidthInInch > MAX_HEIGHT)
			maxWidth = linearUnit.convert(MAX_HEIGHT, LinearUnit.inch);

		String horizontalPosition = "center";
		String verticalPosition = "center";
		// The alignment is done keeping the width for x-Axis and maxheight for y-Axis

		StringTokenizer stk = new StringTokenizer(getPosition().toLowerCase(), " ");
		// The position is split on spaces; missing tokens keep the "center" defaults, so "left"
		// means left center, and tokens past the second are ignored.
		try {
			horizontalPosition = stk.nextToken();
			verticalPosition = stk.nextToken();
		} catch (Exception e) {
		}

		// A token outside the allowed lists, such as "top", throws AssertionError.
		assertTrue(VERTICAL_POSITIONS.contains(verticalPosition));
		assertTrue(HORIZONTAL_POSITIONS.contains(horizontalPosition));

		AffineTransform t = new AffineTransform();
		// Left rotates by 45 degrees, right by -45, center below by 90; every other position keeps
		// the identity transform.
		if ("left".equals(horizontalPosition)) {
			t.rotate(Math.toRadians(45), 0, 0);
		} else if ("right".equals(horizontalPosition)) {
			t.rotate(Math.toRadians(-45), 0, 0);
		} else if ("center".equals(horizontalPosition) && "below".equals(verticalPosition)) {
			t.rotate(Math.toRadians(90), 0, 0);
		}

		// getMatrix fills {m00, m10, m01, m11, m02, m12}, so indices 0, 2, 4, 1, 3, 5 give the
		// clause the matrix row by row.
		double[] flatmatrix = new double[6];
		t.getMatrix(flatmatrix);

		String coordSysClause = "CoordSys NonEarth Units \""
				+ getWidthUnit()
				+ "\"  Affine Units \""
				+ getWidthUnit() + "\", "
				+ (float) flatmatrix[0] + ", " + (float) flatmatrix[2] + ", "
				+ (float) flatmatrix[4] + ", " + (float) flatmatrix[1] + ", "
				+ (float) flatmatrix[3] + ", " + (float) flatmatrix[5];

		CoordSys coordSys = CoordSys.createFromMapBasic(coordSysClause);
		mapJ.setDisplayCoordSys(coordSys);

		new CoordTransform(mapJ.getNumericCoordSys(), mapJ.getDisplayCoordSys());

		/*
		 * Set Device bounds.
		 */
		DoubleRect displayBounds = null;
		double w = maxWidth; //width is x-width
		double h = maxHeight; // height is y height
		// Bounds depend on the position pair, with w the chart width and h the clamped height,
		// e.g. left above with w = 2 and h = 3 gives (-3, -2, 3, 2); center center uses haveNeg to
		// decide whether the area below zero is included.
		if ("left".equals(horizontalPosition) && "above".equals(verticalPosition)) {
			displayBounds = new DoubleRect(-h, -w, h, w);
		} else if ("left".equals(horizontalPosition) && "center".equals(verticalPosition)) {
			displayBounds = new DoubleRect(-h, 0, h, w);
		} else if ("left".equals(horizontalPosition) && "below".equals(verticalPosition)) {
			displayBounds = new DoubleRect(-h, 0, h, 2*w);
		} else if ("right".equals(horizontalPosition) && "above".equals(verticalPosition)) {
			displayBounds = new DoubleRect(-h, -2*w, h, 0);
		} else if ("right".equals(horizontalPosition) && "center".equals(verticalPosition)) {
			displayBounds = new DoubleRect(-h, -w, h, 0);
		} else if ("right".equals(horizontalPosition) && "below".equals(verticalPosition)) {
			displayBounds = new DoubleRect(-h, -w, h, w);
		} else if ("above".equals(verticalPosition)) {
			displayBounds = new DoubleRect(0, -h, w, h);
		} else if ("below".equals(verticalPosition)) {
			displayBounds = new DoubleRect(-w, -h, 0,h);
		}else if (haveNeg) {
			displayBounds = new DoubleRect(0, -h, w, h);
		} else {
			displayBounds = new DoubleRect(0, 0, w, h);
		}
		// Numeric and display coordinate systems both become the rotated system before the bounds
		// are applied in it.
		mapJ.setNumericCoordSys(coordSys);

		// An empty rectangle, for instance one of zero width, throws AssertionError.
		assertTrue(!displayBounds.isEmpty());
		mapJ.setDeviceBounds(displayBounds);
		mapJ.setBounds(displayBounds);

		// Device bounds are centred on the origin, with half-extents converted to pixels, enlarged
		// by 0.1 percent and kept at least 1 pixel, e.g. 0.4 becomes 1.
		double width = toPixel(displayBounds.width() / 2d) * 1.001d; // + margin
		double height = toPixel(displayBounds.height() / 2d) * 1.001d;
		width = (width > 1d) ? (width) : 1d;
		height = (height > 1d) ? (height) : 1d;

		mapJ.setDeviceBounds(new DoubleRect(-width, -height, width, height));
		// Zoom grows by the same 0.1 percent margin as the device bounds.
		mapJ.setZoom(mapJ.getZoom() * 1.001d);
	}

    /**
     * Calulates the height of the bar.
     */
    double getBarHeight(int barIndex) {
        if (isStacked()) {
            // Non-positive stacked values get height 0, which createChartMapJ then skips.
            if (values[barIndex] <= 0.0d)
                return 0.0d;

            if (isFixedStacked())
                return getFixedStackedBarHeight(barIndex);
            else
                return getStackedBarHeight(barIndex);
        } else if (isNormalized()) {
            return getBarHeightNormalized(barIndex);
        } else {
            return getBarHeightDefault(barIndex);
        }
    }

    double getFixedStackedBarHeight(int barIndex) {
        double total = getTotal();
        double value = getValues()[barIndex];
        // Each positive value takes its share of the chart size, e.g. values 2, 3, 5 with
        // chartSize 1 give 0.2, 0.3, 0.5; total is positive here because the value itself is.
        double height = (value * getChartSize() / total);
        // we must be sure that the stacked bar chart
        // will be the propotion of the cart size;
        assertTrue(height <= getChartSize());
        return height;
    }

    double getStackedBarHeight(int barIndex) {

        assertTrue(getAtValue() > 0.0d);

        double v_total = varySizeBy(getTotal());
        double v_atValue = varySizeBy(getAtValue());
        // The whole stack is scaled to chartSize * varySizeBy(total) / varySizeBy(atValue) and
        // split in proportion, e.g. square-root scaling, total 16, atValue 4, value 4: 4 * (4 * 1
        // / 2) / 16 = 0.5.
        double height = (getValues()[barIndex] * ((v_total * getChartSize()) / v_atValue)/ getTotal());
        assertTrue(height < 100d);
        return height;
    }

    double getTotal() {
        // -1 marks the total as not yet computed; a sum of positive values is never negative, so
        // it can't be mistaken for the marker.
        if (valuesTotal == -1d) {
            double[] values = getValues();
            valuesTotal = 0d;
            for (int i = 0; i < values.length; i++) {
                double value = values[i];
                if (value <= 0)
                    continue;
                valuesTotal += value;
            }
        }

        return valuesTotal;
    }

    double getBarHeightNormalized(int barIndex) {
        // Each bar is scaled against its own maximum, e.g. 5 of a maximum of 10 with chartSize 2
        // gives height 1.
        return values[barIndex] / maxValues[barIndex] * getMaxHeight();
    }

    double getBarHeightDefault(int barIndex) {
        // Scaled value over scaled atValue times chart size, e.g. square-root scaling with value 9
        // and atValue 4 gives 3 / 2 = 1.5; the sign is kept, so negative values draw downward.
        return varySizeBy(values[barIndex]) / varySizeBy(getAtValue()) * getMaxHeight();
    }

    /**
     * Creates a new layer holding a frame rectangle over the current map
     * bounds, filled with the frame brush and outlined with the border pen.
     * @throws Exception
     */
    public void createFrameLayer() throws Exception {

        // The frame covers mapJ's bounds as they stand when this is called, in its own new layer.
        DoubleRect rect = mapJ.getBounds();
        Rendition pen = RenditionFactory.createFromMapBasic(getBorderPen());
        Rendition brush = RenditionFactory.createFromMapBasic(getFrameBrush());
        brush.merge(pen);
        Feature feature = createRectangleFeature(rect.xmin, rect.ymin, rect.width(), rect.height(), brush);

        FeatureLayer layer = createLayer();
        layer.addFeature(feature);
    }

    public Feature createRectangleFeature(final double x, final double y, final double w, final double h, final Rendition rendition)
            throws Exception {
        // creat one bar for one item(feature)
        FeatureImpl feature = new FeatureImpl();
        VectorGeometryImpl geometry = new VectorGeometryImpl();
        geometry.setCoordSys(mapJ.getNumericCoordSys());
        geometry.setType(3); // polygon
        // Corners run counterclockwise from (x, y); the tiny offset on the top edge keeps a
        // zero-height bar from collapsing to a line.
        double[] coords = new double[]{
                    x, y,
                    x + w, y,
                    x + w, y + h + 0.00001,
                    x, y + h + 0.00001};

        PointListImpl pointList = new PointListImpl(coords);
        geometry.setPointLists(new PointListImpl[]{pointList});
        feature.setGeometry(geometry);

        // give each feature a unique primary key
        final PrimaryKey pk = new PrimaryKey(new Attribute[]{new Attribute(counter++)});
        // counter rises with every rectangle, frame included, so keys stay distinct within this
        // command instance.
        feature.setPrimaryKey(pk);
        feature.setAttributes(new Attribute[]{pk.getAttribute(0)});
        feature.setRendition(rendition);

        return feature;
    }

    // ======================= bean setter / getter ========================//    

    public boolean isNormalized() {
        return normalized;
    }

    public void setNormalized(boolean normalized) {
        this.normalized = normalized;
    }

    public boolean isStacked() {
        return stacked;
    }

    public void setStacked(boolean stacked) {
        this.stacked = stacked;
    }

    public boolean isFixedStacked() {
        return fixedStacked;
    }

    public void setFixedStacked(boolean fixedStacked) {
        this.fixedStacked = fixedStacked;
    }

    public double[] getMaxValues() {
        return maxValues;
    }

    public void setMaxValues(double[] maxValues) {
        this.maxValues = maxValues;
    }

    public double[] getValues() {
        return values;
    }

    public void setValues(double[] values) {
        this.values = values;
    }

    public String[] getBrushs() {
        return brushs;
    }

    public void setBrushs(String[] brushs) {
        this.brushs = brushs;
    }

    @Override
    double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    @Override
    String getWidthUnit() {
        return widthUnit;
    }

    public void setWidthUnit(String widthUnit) {
        this.widthUnit = widthUnit;
    }

    public String getFrameBrush() {
        return frameBrush;
    }

    public void setFrameBrush(String frameBrush) {
        this.frameBrush = frameBrush;
    }

    public String getBorderPen() {
        return borderPen;
    }

    public void setBorderPen(String borderPen) {
        this.borderPen = borderPen;
    }

    public String getVarySizeBy() {
        return varySizeBy;
    }

    public void setVarySizeBy(String varySizeBy) {
        this.varySizeBy = varySizeBy;
    }

    public double getChartSize() {
        return chartSize;
    }

    public void setChartSize(double size) {
        chartSize = size;
    }

    public String getChartSizeUnit() {
        return chartSizeUnit;
    }

    public void setChartSizeUnit(String unit) {
        this.chartSizeUnit = unit;
    }

    public double getBarWidth() {
        return getWidth() / getValues().length;
    }

    @Override
    CoordSys getCoordSys() throws Exception {
        // The width unit must be one UnitFactory recognises before the NonEarth system is built
        // from it.
        assertTrue(UnitFactory.createLinearUnit(getWidthUnit()) != null);
        return CoordSys.createFromMapBasic("CoordSys NonEarth Units \""
                + getWidthUnit() + "\"");
    }

    @Override
    double getMaxHeight() {
        // Every scaling mode uses the chart size as its full bar height.
        return getChartSize();
    }

    double getMaxHeightDefault() {
        return getChartSize();
    }

    double getMaxHeightNormalized() {
        return getChartSize();
    }

    double getMaxHeightStacked() {
        return getChartSize();
    }

    double getMaxHeightStackedFixed() {
        return getChartSize();
    }

    double getMaximum() {
        // Starts from index 0, so maxValues must hold at least one entry.
        double max = maxValues[0];
        for (int i = 1; i < maxValues.length; i++)
            if (max < maxValues[i])
                max = maxValues[i];
        return max;
    }

    /**
     * CONST returns n unchanged, LOG gives the signed log of its magnitude, and any other setting,
     * null included, gives the signed square root, e.g. -9 becomes -3; LOG maps magnitudes below 1
     * to the opposite sign.
     */
    double varySizeBy(double n) {
        if ("CONST".equalsIgnoreCase(getVarySizeBy())) {
            return n;
        }
        if ("LOG".equalsIgnoreCase(getVarySizeBy())) {
            if (n == 0.0d)
                return 0.0d;
            return ((n < 0) ? -1 : 1) * Math.log(Math.abs(n));
        }
        return ((n < 0) ? -1 : 1) * Math.sqrt(Math.abs(n));
    }

    /**
     * Throws whether or not Java assertions are enabled.
     */
    private void assertTrue(boolean b) {
        if (!b)
            throw new AssertionError();
    }

	/**
	 * Source of the primary keys given to rectangle features.
	 */
	private int counter = 0;

	private double chartSize = 1;

	private String chartSizeUnit = "cm";

	/**
	 * In default and stacked modes, the value whose scaled size equals the full chart size.
	 */
	private double atValue = 0d;

	/**
	 * Space-separated horizontal and vertical placement, such as "left above".
	 */
	String position;

	private double getAtValue() {
		return atValue;
	}

	void setAtValue(double atValue) {
		this.atValue = atValue;
	}

	void setPosition(String position) {
		this.position = position; 
	}

	String getPosition() {
		return position;
	}
}

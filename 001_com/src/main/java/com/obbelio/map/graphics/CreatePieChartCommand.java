/*
 * Builds a pie chart, full or half, as region features in a MapJ layer, then sets the map bounds
 * so the chart is placed at a chosen spot around its center. createChartMapJ sums the non-negative
 * values and works out the radius, either fixed or scaled from that sum. It then calls
 * createPieFeature once per positive slice, and each call grows the shared layerBounds field.
 * After that, setBoundsForPosition picks the half or full layout, reads the "horizontal vertical"
 * position string and fits the display and device bounds to it. The counter flag sets whether
 * slices follow value order or reverse order; the counter1 field numbers each feature's primary
 * key.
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
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This command creates a pie chart MapJ so it can be drawn on the screen.
 * 
 * The chart size is either fixed or varies with the sum of the values.
 * The chart is placed relative to its center according to the position.
 */
public class CreatePieChartCommand extends AbstractCreateChartCommand {

	/**
	 * Device bounds used when no chart is drawn, so the MapJ still has a non-empty extent.
	 */
	final static DoubleRect MIN_RECT = new DoubleRect(0, 0, 1, 1); // 1 point by 1
																;
	/**
	 * Cap on the radius, in inches, enforced by getRadius.
	 */
	final static double MAX_HEIGHT=10; //inch
	/**
	 * Allowed first word of the position string; the setBoundsForPosition methods throw
	 * AssertionError for anything else.
	 */
	final static List HORIZONTAL_POSITIONS= Arrays.asList(new String[]{"left","center","right"}); ;
	final static List VERTICAL_POSITIONS= Arrays.asList(new String[]{"above","center","below"}); ;

	/**
	 * Union of the bounds of every slice built so far, filled by createPieFeature and read by the
	 * layout methods.
	 */
	DoubleRect layerBounds=null;
	DoubleRect displayBounds= null;

	public MapJ createChartMapJ() throws Exception {
		MapJ mapJ = createMapJ();
		double[] values = getValues();
		// Only non-negative values count toward the sum, which sets both the slice angles and,
		// when the size varies, the radius.
		double valuesSum = 0.0; // neg values are ignored

		for (int i = 0; i < values.length; i++) {
			double v = values[i];
			if (v < 0) {
			} else {
				valuesSum += v;
			} // if
		}// for
		// A chart is drawn only if some value is positive and its radius is more than 3 pixels on
		// screen; otherwise the map gets MIN_RECT bounds. A positive sum implies at least one
		// slice with v > 0, so layerBounds is set before it is used below.
		if (valuesSum > 0 && this.toPixel(getRadius(valuesSum)) > 3) {
			DoublePoint center = new DoublePoint(0, 0);
			double radius =  getRadius(valuesSum);
			// Half pies always start at 0 degrees; full pies start at the configured angle.
			double startAngle = isHalf() ? 0 : getAngle();
			FeatureLayer layer = createLayer();
			if (counter) {
				for (int i = 0; i < values.length; i++) {
					// brushs[i] gives the fill for values[i], so brushs needs at least as many
					// entries as values.
					String brushExp =brushs[i].trim();
					Rendition ne = RenditionUtil.createRendition(brushExp);

					// Each slice takes its share of 360 (or 180) degrees, and startAngle moves on
					// by that much so the slices lie edge to edge.
					double v = getAngleLength(i, valuesSum);
					if (v <= 0) {
						// empty slices are skipped
					} else {
						Feature feature = createPieFeature(startAngle, v, center, radius, ne);
						layer.addFeature(feature);
						startAngle +=  v;
					}
				}
			} else {
				// With counter false, the slices are laid out from the last value to the first.
				for (int i = values.length - 1; i >= 0; i--) {
					String brushExp =brushs[i].trim();
					Rendition ne = RenditionUtil.createRendition(brushExp);
					double v = getAngleLength(i, valuesSum);
					if (v <= 0) {
						// empty slices are skipped
					} else {
						Feature feature = createPieFeature(startAngle, v, center, radius, ne);
						layer.addFeature(feature);
						startAngle +=  v;
					}
				}
			}// if
			mapJ.setDeviceBounds(layerBounds);
			mapJ.setBounds(layerBounds); 
			
			// When half the layer width is under one pixel, 0.1 is used instead. The value is
			// passed on as the radius, but only the half layout reads it.
			double adjustRatio = 0.1;
			if (toPixel(layerBounds.width()/2)>=1) {
				adjustRatio = layerBounds.width()/2;
			}
			this.setBoundsForPosition(mapJ,adjustRatio);
		} else { // if
			mapJ.setDeviceBounds(MIN_RECT);
		}
		return mapJ;
	}

	/**
	 * Sends half pies and full pies to separate layout methods, since a half pie is rotated to
	 * face its position.
	 */
	void setBoundsForPosition(MapJ mapJ, double radius) throws Exception {
		if (isHalf()) {
			this.setBoundsForPositionHalf(mapJ, radius);
		}else {
			this.setBoundsForPositionFull(mapJ, radius);
		}
	}
	void setBoundsForPositionHalf(MapJ mapJ, double radius) throws Exception {
		String horizontalPos="center";
		String verticalPos="center";
		// Splits the position into horizontal then vertical words. If a word is missing, nextToken
		// throws, the exception is swallowed, and "center" is kept, so "left" alone means "left
		// center".
		StringTokenizer stk= new StringTokenizer(getPosition().toLowerCase()," ");
		try {
			horizontalPos=stk.nextToken();
			verticalPos=stk.nextToken();
		}catch (Exception e) {
			;
		}
				
		assertTrue(VERTICAL_POSITIONS.contains(verticalPos));
		assertTrue(HORIZONTAL_POSITIONS.contains(horizontalPos));
        // Rotates the display system about the origin so the flat side of the half pie faces away
        // from the chosen side: 45 degrees for left, -45 for right, 90 for center below, none
        // otherwise.
        AffineTransform t= new AffineTransform();
		double w=2*radius;
		double h=radius;
		if ("left".equals(horizontalPos)) {
			t.rotate(Math.toRadians(45),0,0);
		}else if ("right".equals(horizontalPos)) {
			t.rotate(Math.toRadians(-45),0,0);
		}else if ("center".equals(horizontalPos)&&"below".equals(verticalPos) ) {
			t.rotate(Math.toRadians(90),0,0);
		}
		double[] flatmatrix= new double[6];
		t.getMatrix(flatmatrix);
		// getMatrix returns {m00, m10, m01, m11, m02, m12}; indices 0,2,4,1,3,5 reorder these into
		// first row then second row, as the Affine clause of the MapBasic coordinate system string
		// takes them.
		String coordSysClause="CoordSys NonEarth Units \""+getWidthUnit()+"\"  Affine Units \""+getWidthUnit()+"\", "+(float)flatmatrix[0]+", "+(float)flatmatrix[2]+", "+(float)flatmatrix[4]+", "+(float)flatmatrix[1]+", "+(float)flatmatrix[3]+", "+(float)flatmatrix[5];
		CoordSys coordSys= CoordSys.createFromMapBasic(coordSysClause);
		mapJ.setDisplayCoordSys(coordSys);
		CoordTransform trans= new CoordTransform(mapJ.getNumericCoordSys(),mapJ.getDisplayCoordSys());
		Feature f=null;
		DoubleRect displayBounds=null;
		// Bounds are in the rotated system, with w = 2r and h = r. For example, r = 2 and "center
		// center" give (-2, 0, 2, 2), which holds just the upper half disc.
		if ("left".equals(horizontalPos) && "above".equals(verticalPos)) {
			displayBounds= new DoubleRect(-h,-w-h,h,w-h);
		}else if ("left".equals(horizontalPos) && "center".equals(verticalPos)) {
			displayBounds= new DoubleRect(-h,-h,h,h);
		}else if ("left".equals(horizontalPos) && "below".equals(verticalPos)) {
			displayBounds= new DoubleRect(-h,-h,h,w+h);
		}else if ("right".equals(horizontalPos) && "above".equals(verticalPos)) {
			displayBounds= new DoubleRect(-h,-w-h,h,w-h);
		}else if ("right".equals(horizontalPos) && "center".equals(verticalPos)) {
			displayBounds= new DoubleRect(-h,-h,h,h);
		}else if ("right".equals(horizontalPos) && "below".equals(verticalPos)) {
			displayBounds= new DoubleRect(-h,-h,h,w+h);
		}else if ("above".equals(verticalPos)) {
			displayBounds= new DoubleRect(-h,-h,h,h);
		}else if ("below".equals(verticalPos)) {
			displayBounds= new DoubleRect(-h,-h,h,h);
		}else {
			displayBounds= new DoubleRect(-h,0,h,h);
		}
        // From here on, numeric coordinates are in the rotated system as well, so the bounds set
        // below are read in it.
        mapJ.setNumericCoordSys(coordSys);
		assertTrue(!displayBounds.isEmpty());
		mapJ.setDeviceBounds(displayBounds);
		mapJ.setBounds(displayBounds); 
		// Device size is the half extent in pixels with a 0.1% margin and at least 1 pixel,
		// centered on the origin. The zoom gets the same 1.001 factor, so the edges of the chart
		// are not clipped.
		double width = toPixel(displayBounds.width()/2)*1.001; 
		double height = toPixel(displayBounds.height()/2)*1.001; 
		width=(width>1)?width:1;
		height=(height>1)?height:1;
		
		mapJ.setDeviceBounds(new DoubleRect(-width,-height,width, height));
		mapJ.setZoom(mapJ.getZoom()*1.001);

	}
	

	void setBoundsForPositionFull(MapJ mapJ, double radius) throws Exception {
		String horizontalPos="center";
		String verticalPos="center";
		StringTokenizer stk= new StringTokenizer(getPosition().toLowerCase()," ");
		try {
			horizontalPos=stk.nextToken();
			verticalPos=stk.nextToken();
		}catch (Exception e) {
			;
		}
				
		assertTrue(VERTICAL_POSITIONS.contains(verticalPos));
		assertTrue(HORIZONTAL_POSITIONS.contains(horizontalPos));
		// Place around center position
		DoubleRect bounds=this.layerBounds; //center position
		// For "center center" the layer bounds are used as they are.
		DoubleRect displayBounds=bounds;
		if ("left".equals(horizontalPos) && "above".equals(verticalPos)) {
			displayBounds= new DoubleRect(bounds.xmin,bounds.ymin-bounds.height(),bounds.xmax+bounds.width(),bounds.ymax);
		}else if ("left".equals(horizontalPos) && "center".equals(verticalPos)) {
			displayBounds= new DoubleRect(bounds.xmin,bounds.ymin,bounds.xmax+bounds.width(),bounds.ymax);
		}else if ("left".equals(horizontalPos) && "below".equals(verticalPos)) {
			displayBounds= new DoubleRect(bounds.xmin,bounds.ymin,bounds.xmax+bounds.width(),bounds.ymax+bounds.height());
		}else if ("right".equals(horizontalPos) && "above".equals(verticalPos)) {
			displayBounds= new DoubleRect(bounds.xmin-bounds.width(),bounds.ymin-bounds.height(),bounds.xmax,bounds.ymax);
		}else if ("right".equals(horizontalPos) && "center".equals(verticalPos)) {
			displayBounds= new DoubleRect(bounds.xmin-bounds.width(),bounds.ymin,bounds.xmax,bounds.ymax);
		}else if ("right".equals(horizontalPos) && "below".equals(verticalPos)) {
			displayBounds= new DoubleRect(bounds.xmin-bounds.width(),bounds.ymin,bounds.xmax,bounds.ymax+bounds.height());
		}else if ("above".equals(verticalPos)) {
			displayBounds= new DoubleRect(bounds.xmin,bounds.ymin-bounds.height(),bounds.xmax,bounds.ymax);
		}else if ("below".equals(verticalPos)) {
			displayBounds= new DoubleRect(bounds.xmin,bounds.ymin,bounds.xmax,bounds.ymax+bounds.height());
		}
		mapJ.setDeviceBounds(displayBounds);
		mapJ.setBounds(displayBounds); 
		// The half extent, with its margin, is converted to pixels and kept at 1 or more; the
		// device rectangle is centered on the origin.
		double width = toPixel(displayBounds.width()/2 * 1.001);
		double height = toPixel(displayBounds.height()/2* 1.001); 
		width=(width>1)?width:1;
		height=(height>1)?height:1;
		
		mapJ.setDeviceBounds(new DoubleRect(-width,-height,width, height));
		mapJ.setZoom(mapJ.getZoom()*1.001);

	}

	/**
	 * Angle of slice i in degrees. For values {1, 3}, a full pie gives 90 and 270 and a half pie
	 * gives 45 and 135. A negative value gives a negative angle, and the caller skips it.
	 */
	double getAngleLength(int i, double valuesSum) {
		double totalAngle = isHalf() ? 180.0 : 360.0;
		return totalAngle*getValues()[i]/valuesSum;
	}

	/**
	 * The radius is in linearUnit. Converted to inches it is checked against MAX_HEIGHT, and a
	 * larger radius is replaced by 10 inches expressed in linearUnit.
	 */
	double getRadius(double valuesSum) {
		double result;
		if (isFixed()) {
			result = getRadiusDefault();
		} else {
			result = getRadiusVaryBy(valuesSum);
		}
		double value= LinearUnit.inch.convert(result,linearUnit);
		if (value > MAX_HEIGHT) {
			result = linearUnit.convert(MAX_HEIGHT, LinearUnit.inch);
		}

		return result;

	}

	/**
	 * Diameter = f(sum) * chartSize / f(atValue), where f is chosen by varySizeBy. With the square
	 * root, sum 400, atValue 100 and chartSize 2 give 20 * 2 / 10 = 4, so the radius is 2. atValue
	 * must be set above 0 beforehand.
	 */
	double getRadiusVaryBy(double valuesSum) {
		assertTrue(getAtValue()>0);
		double v_valuesSum= varySizeBy(valuesSum);
		double v_atValue= varySizeBy(getAtValue());
		double diam = v_valuesSum*getChartSize()/v_atValue;
		return diam / 2;
	}

	double getRadiusDefault() {
		return getChartSize() / 2;
	}

	/**
	 * Build the region of a pie slice for a given angle, with its rendition
	 */
	public Feature createPieFeature(double startAngle, double angleLength, DoublePoint center, double radius, Rendition rendition) throws Exception {
		// Builds one slice as a closed region: the center, then arc points from startAngle onward.
		FeatureImpl feature = new FeatureImpl();
		VectorGeometryImpl geom = new VectorGeometryImpl();
		geom.setCoordSys(mapJ.getNumericCoordSys());
		geom.setType(3); // region

		// The arc gets one point per whole degree, plus an exact end point. For angleLength 90.5
		// the array holds 92 points: center, start, start+1 through start+89, then start+90.5.
		int pass_length = (int)angleLength;
		// center, one point per degree, then the end of the arc
		double[] coords = new double[2 * (1 + 1 + pass_length)];
		int i=0;
		coords[2*i]= center.x;
		coords[1+2*i]= center.y;
		i++;
		coords[2*i]= center.x + radius * Math.cos(Math.toRadians(startAngle));
		coords[1+2*i]= center.y + radius * Math.sin(Math.toRadians(startAngle));
		i++;
		for (;i < pass_length+1; i++) {
			coords[2*i]= center.x + radius * Math.cos(Math.toRadians(startAngle+(i-1.0)));
			coords[1+2*i]= center.y + radius * Math.sin(Math.toRadians(startAngle+(i-1.0)));
		}
		// Adds the exact end angle when the array still has room for it.
		if(2*i<coords.length) {
			coords[2*i]= center.x + radius * Math.cos(Math.toRadians(startAngle+angleLength));
			// Y coord
			coords[1+2*i]= center.y + radius * Math.sin(Math.toRadians(startAngle+angleLength));
		}
		i++;
		PointListImpl pl = new PointListImpl(coords);
		geom.setPointLists(new com.zalberio.dp.util.PointListImpl[]{ pl});
		feature.setGeometry(geom);

		// Keys are unique within this command instance because counter1 only ever increases.
		PrimaryKey pk= new PrimaryKey(new Attribute[]{new Attribute(counter1++)});
		feature.setPrimaryKey(pk);
		feature.setAttributes(new Attribute[]{pk.getAttribute(0)});
		feature.setRendition(rendition);
		// Each new slice's bounds are merged into layerBounds, which the layout methods then read
		// as the whole pie's extent.
		if (layerBounds==null) {
			layerBounds=geom.getBounds();
		}else {
			layerBounds.merge(geom.getBounds());
		}
		return feature;
	}
	
	// --------------------- properties getters and setters -------------------------------------------

	/**
	 * Whether a half pie is drawn
	 */
	public boolean isHalf() {
		return half;
	}

	public void setHalf(boolean half) {
		this.half = half;
	}

	public double getAngle() {
		return this.angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public boolean isCounter() {
		return counter;
	}

	public void setCounter(boolean counter) {
		this.counter = counter;
	}

	public boolean isFixed() {
		return this.fixed;
	}

	public void setFixed(boolean yesNo) {
		this.fixed = yesNo;
	}

	public double[] getValues() {
		return this.values;
	}

	public void setValues(double[] values) {
		this.values = values;

	}

	public String[] getBrushs() {
		return brushs;
	}

	public  void setBrushs(String[] brushs) {
		this.brushs = brushs;
	}

	public String getBorderPen() {
		return this.borderPen;
	}

	public void setBorderPen(String penExp) {
		this.borderPen = penExp;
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
		this.chartSize = size;
	}

	public String getChartSizeUnit() {
		return chartSizeUnit;
	}

	public void setChartSizeUnit(String unit) {
		this.chartSizeUnit = unit;
	}


	CoordSys getCoordSys() throws Exception {
		// Requires the chart size unit to be a linear unit that UnitFactory can resolve, then
		// builds a NonEarth coordinate system in that unit.
		assertTrue(UnitFactory.createLinearUnit(getWidthUnit())!=null);   // linear
		return CoordSys.createFromMapBasic("CoordSys NonEarth Units \""+getWidthUnit()+"\"");
	}

	/**
	 * Scale function used to size the chart. "CONST" is linear, and "LOG" is a signed natural log
	 * that maps 0 to 0. Any other setting, null included, gives a signed square root.
	 */
	double varySizeBy(double n) {
		if( "CONST".equalsIgnoreCase(getVarySizeBy())) {
			return n;
		}
		if( "LOG".equalsIgnoreCase(getVarySizeBy())) {
			if(n==0) {
				return 0;
			}
			return (n<0?-1:1)*Math.log(Math.abs(n));
		}
		// else Sqrt
		return (n<0?-1:1)*Math.sqrt(Math.abs(n));

	}
	
	/**
	 * Throws AssertionError whether or not JVM assertions are enabled.
	 */
	private void assertTrue (boolean b) {
  		if (!b) {
			throw new AssertionError();
		}
	}
	
	//------------------ fields -------------------------------

	private boolean half;
	/**
	 * Start angle in degrees for full pies.
	 */
	private double angle;
	/**
	 * Slice order flag read by createChartMapJ: true keeps value order, false reverses it.
	 */
	private boolean counter;
	private boolean fixed;
	private double[] values;
	private String[] brushs;
	private String borderPen;
	private String varySizeBy;
	
	private double chartSize = 1;
	private String chartSizeUnit = "cm";
	
	/**
	 * Value used for scaling chart size
	 */
	private double atValue = 0.0;

	
	
	private double getAtValue() {
			return this.atValue ;
	}

	void setAtValue(double at) {
			this.atValue =at ;
	}
	
	private int counter1 = 0; // for primary key
	/**
	 * Horizontal and vertical position separated by a space, from:
	 * <UL>
	 * <li>"center"</li>
	 * <li>"above"</li>
	 * <li>"below"</li>
	 * <li>"left"</li>
	 * <li>"right"</li>
	 *  </UL>
	 */
	String position;
	void setPosition(String posExp) {
		this.position = posExp;
	}
	
	String getPosition() {
		return this.position;
	}

	@Override
	double getWidth() {
		return getChartSize();
	}

	@Override
	double getMaxHeight() {
		return getChartSize(); 
	}

	@Override
	String getWidthUnit() {
		return getChartSizeUnit();
	}

}

/*
 * Rebuilds a ranged theme from the features of one map layer. execute looks up the layer and its
 * geometry type, then replaces the theme's legend with a new one that keeps the old display
 * settings. It then either computes new ranges from column statistics or, for the CUSTOM action,
 * checks the ranges already on the theme. Next it counts the features in each range, builds a
 * visual description per range from startColor and endColor, and fills the legend with a default
 * element followed by one element per range. The setters must supply mapWrapper, layerID and
 * ranged before execute.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.loader.RangedThemeBuilder;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.RangeElement;
import com.obbelio.map.om.RangeElementVisualDescriptionBuilder;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.RangesSet;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.servlets.Command;
import com.obbelio.stats.Bucketer;
import com.obbelio.stats.ColumnStatisticsImpl;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.RoundOff;

import java.awt.Color;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Rebuilds the ranges, visual descriptions and legend of a ranged theme.
 *
 */
public class UpdateRangedDistributionCommand implements Command {
	private final static Log log = LogFactory.getLog(UpdateRangedDistributionCommand.class);
	/**
	 * Theme being rebuilt; execute changes it in place.
	 */
	private RangedTheme ranged;
    
    //--- Initaliser attribute
    private MapWrapper mapWrapper = null;
    private String 	layerID = null;
    /**
     * Resolved from layerID inside execute, so any value held before then is replaced.
     */
    private FeatureLayer layer = null;
    private String 	rangesType = null;
    /**
     * Handed both to the bucketer that places the breaks and to the theme itself.
     */
    private int distribution = 1;
    /**
     * Any value other than CUSTOM makes execute compute new ranges; only DEFAULT also recomputes
     * numberBreaks from the record count, so another value keeps the count given to
     * setNumberBreaks.
     */
    private String action = "DEFAULT"; // CUSTOM
    private boolean ascending = true;
    
    private String fieldName = null;
    private Hashtable hashFeatures = new Hashtable();
    /**
     * Number of ranges requested from the bucketer; kept as set unless the action is DEFAULT.
     */
    private int numberBreaks = 5;
    /**
     * Holds the break values returned by the bucketer; each one is the upper limit of one range.
     */
    private Vector breaks = new Vector();
    private Vector breaksRends = new Vector();
    private Vector breaksMinValue = new Vector();
    private Vector breaksMaxValue = new Vector();
    
    //--- Visual description theme color
    private int startColor = Color.lightGray.getRGB();
	/**
	 * startColor (light gray by default) and endColor are the two colors handed to
	 * RangeElementVisualDescriptionBuilder for the per-range visual descriptions.
	 */
	private int endColor = Color.red.getRGB();
	private int sizeSymbol = 18;
	/**
	 * Upper limit given to the theme; it stays at Double.MAX_VALUE unless a computed list of two
	 * or more ranges overwrites it with the last break.
	 */
	private double maxValue = Double.MAX_VALUE;
	
	private boolean debug = false;
	private double roundBy = 0; // 0 is no round
	
	private int index = 0;
	
	/**
	 * Locale and bundle are loaded at the start of execute and read when legend labels are
	 * formatted, so the legend step depends on that order.
	 */
	private java.util.Locale locale = null;
	private ResourceBundle rb = null;
    
	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#execute()
	 */
	public void execute() throws Exception {
		// The wrapper's preferredLocale attribute selects both the localized legend strings and
		// the number format used in labels.
		locale = (java.util.Locale)mapWrapper.getAttribute("preferredLocale");
		this.rb = ResourceBundle.getBundle( "com.obbelio.map.loader.LocalString", locale );
		MapJ mapJ = mapWrapper.getMapJ();
		layer = (FeatureLayer)mapJ.getLayers().get(layerID);
		LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
		// Geometry type (region, line or point) decides which legend flags are set and what kind
		// of visual description each range gets.
		int geometry = MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(li.getName()), layer);
		
		
		// The new legend has no elements yet; setRangedThemeLegend adds them once ranges and
		// visual descriptions exist.
		Legend legend = buildLegend(geometry);
		ranged.setLegend(legend);
		
		// CUSTOM keeps the ranges the caller placed on the theme and only checks their order; an
		// invalid set throws RangeValueException and stops execute here.
		if(!action.equalsIgnoreCase("CUSTOM")){
			// --- Set ranges
			ranged.setRangeVector(createRangesSet(layer));
		}else{
			//--- Verify if user values are valid
			UpdateRangedDistributionCommand.isValidRangesValues(ranged.getRanges());
		}
		ranged.setSpreadBy(ThemeLayer.miSpreadByAll);
		ranged.setUse("all");		
		
		ranged.setMaxValue(maxValue);
		ranged.setDistribution(distribution);
		
		// Counting runs after the ranges are final, so each range's count matches the limits shown
		// in its legend label.
		int totalFeature = UpdateRangedDistributionCommand.setNumberFeatureByRange(ranged, layer);
		ranged.setTotalFeature(totalFeature);
		ranged.setRoundBy(roundBy);
		
		// Set visual description for each range
		RangeElementVisualDescriptionBuilder revb = new RangeElementVisualDescriptionBuilder();
		
		// Builds visual descriptions for the range elements from startColor, endColor, geometry
		// and rangesType, and adds the result to the theme's ranges; the legend step then reads
		// each element's visual description.
		ranged.getRanges().add(revb.buildVisualDescription(ranged.getRanges().getRangeElements(), startColor, endColor, geometry, rangesType));
		
        setRangedThemeLegend(ranged);		
	}
	
	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#isReadyToCallExecute()
	 */
	public boolean isReadyToCallExecute() {
		// All three are dereferenced at the start of execute.
		if ((mapWrapper != null) && (layerID != null) && (ranged != null))
			return true;
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.obbelio.servlets.Command#reset()
	 */
	public void reset() {
		
	}

//---------------------------------------------------------------------------------------------

	public static boolean isValidRangesValues(RangesSet rangesSet) throws Exception{
		// Walks the ranges in order and throws RangeValueException when a range has min above max
		// or starts below the previous range's max; a range with equal min and max is skipped.
		// Touching ranges pass: [0,10] then [10,20] is accepted, while [0,10] then [5,20] throws
		// because 5 < 10. It never returns false.
		RangeElement[] RE = rangesSet.getRangeElements();
		
		for(int i = 0; i < RE.length;i++){ // All range elements
			double min = RE[i].getMinimalValue();
			double max = RE[i].getMaximalValue();
			
			if(min != max){
				if(min > max)
					throw new RangeValueException("cross.value.in.range");
				
				// The previous maximum is read even when that previous range was a skipped
				// zero-width one.
				if(i > 0){ // At least second range
					max = RE[i-1].getMaximalValue();
					
					if(min < max)
						throw new RangeValueException("cross.value.in.range");
				}
			}
		}
		
		return true;
	}
    //---------------------------------------------------------------------------------------------

    /**
     * Build the legend for this RangedTheme 
     *
     * @param geometry geometry
     * @return the new legend
	 * @throws Exception
     */
	private Legend buildLegend(int geometry) throws Exception{
        // Count, title, subtitle and ascending carry over from the old legend; without one, the
        // defaults are no count, a title from RangedThemeBuilder, an empty subtitle and ascending
        // order. Old legend elements are not copied.
        Legend oldlegend = ranged.getLegend();
		Legend legend = new Legend();
        legend.setCount((oldlegend != null) ? oldlegend.getCount() : false);
        legend.setTitle((oldlegend != null) ? oldlegend.getTitle() : RangedThemeBuilder.getLegendName(this.ranged, (java.util.Locale)mapWrapper.getAttribute("preferredLocale"), mapWrapper.getWorkspace()));
        legend.setSubtitle((oldlegend != null) ? oldlegend.getSubTitle() : "");
        
        setLegendObject(legend, geometry);            
        legend.setAscending((oldlegend != null) ? oldlegend.getAscending() : true);
        		
        return legend;
	}
	
    //---------------------------------------------------------------------------------------------    
    private RangesSet createRangesSet(FeatureLayer layer) throws Exception,RangeValueException {    	
    	Vector fielNames = new Vector();
        fielNames.addElement(fieldName);
        ColumnStatistics colStats = null;
        FeatureSet fSet = null;
        QueryParams qp = new QueryParams(false, true, true, true, true, SearchType.mbr);
    
        // The feature set is disposed in the finally block even when the statistics or the
        // bucketing throw.
        try {
			fSet = layer.searchAll(fielNames, qp);
			// Statistics are built over fieldName only, using the theme's noZero flag.
			colStats = new ColumnStatisticsImpl(fSet, ranged.getNoZero(), fieldName);
        
        if(action.equalsIgnoreCase("DEFAULT"))        
        	calculateNumberOfBreaks(colStats);
        
        LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
		MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(li.getName()), layer);
        
        RangesSet rangesSet = new RangesSet();
        RangeElement range = null;

        // roundBy and distribution are passed to the bucketer along with the break count and the
        // statistics.
        breaks = Bucketer.computeDistribution(numberBreaks, colStats, distribution, roundBy);
        //Create a RangeElement Array from breaks vector
        RangeElement[] RE = createRangeElementArray(breaks, roundDown(colStats.getMin().getDouble(), roundBy));
        
        // Add all range Elements to rangesSet
        rangesSet.add(RE);
        return rangesSet;
        } finally {
        	if (fSet != null)
        		fSet.dispose();
        }
    }
    
	//---------------------------------------------------------------------------------------------    
	private RangeElement[] createRangeElementArray(Vector breaks, double minimalValue) throws Exception{
		// Turns n ascending break values into n ranges: the first runs from the rounded-down
		// minimum to the first break, and each later one from the previous break to its own.
		// Example: breaks 10, 20, 30 with minimum 3 give [3,10], [10,20], [20,30] and set maxValue
		// to 30. With a single break only the first branch runs, so maxValue is unchanged; with no
		// breaks the array is empty.
		Vector ranges = new Vector();
		Attribute att = null;
		RangeElement range = new RangeElement();
		
		for (int i = 0; i < breaks.size(); i++) {
			
			att = (Attribute) breaks.elementAt(i);
			
			if (i == 0){
				Attribute maxValue = (Attribute) breaks.elementAt(i);
            	range = createRange(roundDown(minimalValue,roundBy), maxValue.getDouble());
            	ranges.addElement(range);
				
			} else if ((i == (breaks.size() - 1))){
				Attribute minValue = (Attribute) breaks.elementAt(i - 1);
				Attribute maxValue = (Attribute) breaks.elementAt(i);
				// The last break becomes maxValue, which execute writes into the theme after the
				// ranges are set.
				this.maxValue = maxValue.getDouble();
				range = createRange(minValue.getDouble(), maxValue.getDouble());
            	ranges.addElement(range);
            } else {				
				Attribute minValue = (Attribute) breaks.elementAt(i - 1);
				Attribute maxValue = (Attribute) breaks.elementAt(i);	
				
				range = createRange(minValue.getDouble(), maxValue.getDouble());
				ranges.addElement(range);

			}
		}
		
		RangeElement[] RE = new RangeElement[ranges.size()];
		ranges.copyInto(RE);
		return RE;
	}
	//---------------------------------------------------------------------------------------------    	
	private RangeElement createRange(double minValue, double maxValue){
		RangeElement range = new RangeElement();
		range.setMinimalValue(minValue);
		range.setMaximalValue(maxValue);	
		return range;
	}
	
    //---------------------------------------------------------------------------------------------    
    private void setRangedThemeLegend(RangedTheme rangedTheme) throws Exception {		
		// Labels use the locale's number format, so 1000.5 prints as 1,000.5 in an English locale.
		NumberFormat nFormat = NumberFormat.getInstance(locale);
		
		RangeElement[] RE = rangedTheme.getRanges().getRangeElements();
		Legend legend = rangedTheme.getLegend();
		
		// Add one more legend element for default VisualDescription
		legend.addLegendElement(new LegendElement(rb.getString("legend.element.default"), (VisualDescription)VisualDescription.DEFAULT.clone()));
		
		// One element per range, in range order, after the default element; each uses the range's
		// visual description and the count from setNumberFeatureByRange.
		for (int i = 0; i < RE.length; i++){
        	// The legend.element.to pattern is filled by MessageFormat with the formatted min as
        	// argument 0 and max as argument 1.
        	String name = java.text.MessageFormat.format(rb.getString("legend.element.to"), nFormat.format(RE[i].getMinimalValue()),nFormat.format(RE[i].getMaximalValue()));
            LegendElement legendElement = new LegendElement(name, true, true);
			legendElement.setVisualDescription(RE[i].getVisualDescription());
			legendElement.setCount(RE[i].getNbrFeature());
			legend.addLegendElement(legendElement);
		}		
	
    } // end of setRangedThemeLegend() method     
    
	//---------------------------------------------------------------------------------------------
    private Table getTable(){
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		return (Table)geoset.findLayerByID(layerID);
	}
	
		
	//---------------------------------------------------------------------------------------------
	private void setDefaultVisualDescription(RangedTheme ranged, int geometryType){
		Brush brush = null;
		Pen pen = null;
		Line line = null;
		Symbol symbol = null;
		
		try{
			if (geometryType == Geometry.TYPE_REGION){ // region
				brush = Brush.getDefaultBrush();
				pen = Pen.getDefaultPen();
				line = null;
				symbol = null;						
			}else if (geometryType == Geometry.TYPE_LINE){ // line
				brush = null;
				pen = null;
				line = Line.getDefaultLine();
				symbol = null;						
			}else if (geometryType == Geometry.TYPE_POINT){ // point
				brush = null;
				pen = null;
				line = null;
				int shape = 58; // Mapinfo number for symbol circle
				int size = 18;
				int color = Color.white.getRGB();
				Font defaultFont = Font.getDefaultFont();
				
				symbol = new Symbol(shape, color, size, defaultFont, 1);						
			}
		}catch(Exception e){UpdateRangedDistributionCommand.log.error(e);}
		ranged.setDefaultVisualDescription(new VisualDescription(brush,line, pen, symbol));	
	}
	
	//---------------------------------------------------------------------------------------------
	private void setLegendObject(Legend legend, int geometryType){
			
		// For the three known geometry types exactly one of shades, lines or symbols is switched
		// on; any other type leaves the new legend's flags untouched.
		if (geometryType == Geometry.TYPE_REGION){ // region
			legend.setShades(true);
			legend.setLines(false);
			legend.setSymbols(false);								
		}else if (geometryType == Geometry.TYPE_LINE){ // line
			legend.setShades(false);
			legend.setLines(true);
			legend.setSymbols(false);													
		}else if (geometryType == Geometry.TYPE_POINT){ // point
			legend.setShades(false);
			legend.setLines(false);
			legend.setSymbols(true);													
		}
	}
    
    //---------------------------------------------------------------------------------------------
    // This method is used when the a new ranged theme is created
	private void setStartEndColor(RangedTheme ranged){
		RangesSet RS = ranged.getRanges();
		if(RS == null){
			FamillyColorCard fcc = new FamillyColorCard();
			int colors[] = fcc.getDefaultFamilly();
			startColor = colors[0];
			endColor = colors[1];
		}
	}
    
	/**
	 * Sets every range's count to zero, reads the theme column of every feature in the layer, and
	 * calls counting() on each range whose interval holds the value. Intervals are half-open [min,
	 * max) except the last: with ranges [0,10] and [10,20], 10 and 20 both land in the second
	 * range and 25 in none. The total counts every feature read, including ones in no range.
	 */
	static int setNumberFeatureByRange(RangedTheme ranged, FeatureLayer layer) throws Exception {
        String fieldName = ranged.getThemeColumn();
        Vector tempVector = new Vector();
        tempVector.addElement(fieldName);
        RangesSet ranges = ranged.getRanges();                
        
        RangeElement RE[] = ranges.getRangeElements();
        int rangesSize = RE.length;            
        
        for (int k = 0; k < rangesSize; k++){
            RE[k].setNbrFeature(0);    
        }

        int nbr = 0;        
        int totalFeature = 0;
        FeatureSet featureSet = layer.searchAll(tempVector, new QueryParams(false, false, false, false, false, SearchType.mbr));
        
        try{
            Feature feature = featureSet.getNextFeature();                
            // The column index is looked up once from the result's table info and reused for every
            // feature.
            int index = featureSet.getTableInfo().getColumnIndex(fieldName);
            
            while (feature != null){
                Attribute attribute = feature.getAttribute(index);                
                double value = attribute.getDouble();   
                                
                for (int i = 0; i < rangesSize; i++){
                	
                    double min = RE[i].getMinimalValue();
                    double max = RE[i].getMaximalValue();
                    
                    // the last range also includes its maximal value
                    if(value >= min && (value < max || (i == rangesSize - 1 && value == max))){
                        RE[i].counting();
                    }
                }
                totalFeature++;
                feature = featureSet.getNextFeature();
            }
        }finally{
            if(null != featureSet)
                featureSet.dispose();        
        }
        return totalFeature;
    }
    
    
    //---------------------------------------------------------------------------------------------
    private void calculateNumberOfBreaks(ColumnStatistics colStats) {    	
    	try {
			// Break count is 1 + 3.3 * log10(record count), rounded and capped at 7. For example,
			// 10 records give 4.3, so 4; 100 records give 7.6, which rounds to 8 and is capped at
			// 7; 0 or 1 record gives 1. Any exception falls back to 3.
			double nRecord = colStats.getCount();
			double log = log10(nRecord);
			this.numberBreaks = (int)Math.round((1 + (3.3d * log)));	
			            
			if(numberBreaks > 7)
				this.numberBreaks = 7;
			
		} catch (Exception e) {
			this.numberBreaks = 3;
        }       
    }	
      
    //---------------------------------------------------------------------------------------------
    private double log10(double value){
    	// Returning 0 here avoids Math.log(0), which is negative infinity, so an empty column
    	// yields one break.
    	if(value == 0) return 0.0d; // No log for 0
		return Math.log(value) / Math.log(10);
    }
    
    //---------------------------------------------------------------------------------------------
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	public int getDistribution() {
		return distribution;
	}

	public void setDistribution(int distribution) {
		this.distribution = distribution;
	}
	
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getLayerID() {
		return layerID;
	}

	public void setLayerID(String layerID) {
		this.layerID = layerID;
	}

	public MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}
	public RangedTheme getRanged() {
		return ranged;
	}
	
	public void setRanged(RangedTheme ranged) {
		this.ranged = ranged;
	}
	
	public String getRangesType() {
		return rangesType;
	}
	
	public void setRangesType(String rangesType) {
		this.rangesType = rangesType;
	}
	
	public boolean getAscending() {
		return ascending;
	}
	
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}
	
	/**
	 * Only takes effect when the action is not DEFAULT, since DEFAULT overwrites it.
	 */
	public void setNumberBreaks(int nbr){
		this.numberBreaks = nbr;
	}
	
	/**
	 * Passed to the bucketer, used to round down the lowest limit, and stored on the theme.
	 */
	public void setRoundBy(double roundBy){
		this.roundBy = roundBy;
    }
    /**
     * A roundBy of 0 returns the value unchanged; otherwise RoundOff, with roundBy as its unit,
     * does the rounding down.
     */
    private double roundDown(double value, double roundBy){
    	if (roundBy == 0.0d)
			return value;
		else {
			RoundOff roundOff = new RoundOff(new Attribute(roundBy));
			return roundOff.roundDown(new Attribute(value)).getDouble();
		}
	}
	public void setStartColor(int color){
		this.startColor = color;
	}
	public void setEndColor(int color){
		this.endColor = color;
	}
}

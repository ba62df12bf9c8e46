/*
 * Holds label settings as raw strings, filled through setters or the public fields, and turns them
 * into typed values only when a getter is called. Getters map the strings onto LabelProperties
 * constants, booleans, numbers and Distance objects. Because conversion happens at read time, bad
 * or missing text shows up as a default value or an exception from the getter, never from the
 * setter.
 */
package com.obbelio.map.ws.util.digester;

import com.obbelio.map.ws.util.WSUtil;
import com.zalberio.mapj.LabelProperties;
import com.zalberio.unit.Distance;

import java.text.ParseException;

/**
 * Helps to contain all the information needed to build LabelProperties object.
 * @see com.zalberio.mapj.LabelProperties
 *
 */
public class DigesterLabelProperties {
	public String labelExpression;
	public String labelFollowingPath;
	public String horizontalAlignment;//: LEFT, CENTER, RIGHT, anything else = default.
	public String verticalAlignment;//: TOP, CENTER, BOTTOM, BASELINE, anything else = default.
	public String horizontalOffset;
	public String verticalOffset;
	public String rendition;
	public String duplicationAllowed;
	public String overlapAllowed;// true/false
	public String priority ;
	public String zoomMin;
	public String zoomMinLinearUnit;
	public String zoomMax;
	public String zoomMaxLinearUnit;

	/**
	 * Only a case-insensitive "true" yields true; null or any other text gives false without an
	 * exception.
	 */
	public boolean getDuplicationAllowed() {
		if( duplicationAllowed!=null && duplicationAllowed.equalsIgnoreCase("true") ) {
			return true;
		}
		return false;
	}

	
	public void setDuplicationAllowed(String duplicationAllowed) {
		this.duplicationAllowed= duplicationAllowed;
	}

	
	/**
	 * Matching ignores case, so "left" gives HORIZ_ALIGN_LEFT; null or unrecognized text falls
	 * through to HORIZ_ALIGN_DEFAULT.
	 */
	public Integer getHorizontalAlignment() {
		if( horizontalAlignment!=null && horizontalAlignment.equalsIgnoreCase("CENTER") ) {
			return LabelProperties.HORIZ_ALIGN_CENTER;
		}else if( horizontalAlignment!=null && horizontalAlignment.equalsIgnoreCase("LEFT") ) {
			return LabelProperties.HORIZ_ALIGN_LEFT;
		}else if( horizontalAlignment!=null && horizontalAlignment.equalsIgnoreCase("RIGHT") ) {
			return LabelProperties.HORIZ_ALIGN_RIGHT;
		}
		return LabelProperties.HORIZ_ALIGN_DEFAULT;
	}

	public void setHorizontalAlignment(String horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	/**
	 * Same scheme as the horizontal case: "Baseline" gives VERT_ALIGN_BASELINE, and anything
	 * unmatched, including null, gives VERT_ALIGN_DEFAULT.
	 */
	public Integer getVerticalAlignment() {
		if( verticalAlignment!=null && verticalAlignment.equalsIgnoreCase("CENTER") ) {
			return LabelProperties.VERT_ALIGN_CENTER;
		}else if( verticalAlignment!=null && verticalAlignment.equalsIgnoreCase("TOP") ) {
			return LabelProperties.VERT_ALIGN_TOP;
		}else if( verticalAlignment!=null && verticalAlignment.equalsIgnoreCase("BOTTOM") ) {
			return LabelProperties.VERT_ALIGN_BOTTOM;
		}else if( verticalAlignment!=null && verticalAlignment.equalsIgnoreCase("BASELINE") ) {
			return LabelProperties.VERT_ALIGN_BASELINE;
		}
		return LabelProperties.VERT_ALIGN_DEFAULT;
	}

	
	public void setVerticalAlignment(String verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	/**
	 * "5" gives 5; non-integer text such as "high" throws NumberFormatException.
	 */
	public int getPriority() throws NumberFormatException {
		return Integer.parseInt(priority);
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * Stricter than getDuplicationAllowed: only true or false, ignoring case, are accepted.
	 */
	public boolean getOverlapAllowed() throws ParseException {
		return parseBoolean( overlapAllowed );
	}
	/**
	 * Surrounding whitespace is trimmed first, so " TRUE " is true; any other text raises
	 * ParseException with error offset 0.
	 */
	private boolean parseBoolean( String _value ) throws ParseException {
    	if(_value.trim().equalsIgnoreCase( "true" )){
    		return true;
    	}
    	else if(_value.trim().equalsIgnoreCase( "false" )){
    		return false;
		}
		else{
			throw new ParseException("boolean unrecognized \""+_value+"\"", 0);
		}
	}

	
	public void setOverlapAllowed(String overlapAllowed) {
		this.overlapAllowed = overlapAllowed;
	}

	
	public String getLabelExpression() {
		return labelExpression;
	}

	
	public void setLabelExpression(String labelExpression) {
		this.labelExpression = labelExpression;
	}

	/**
	 * Boolean.parseBoolean returns false for null or any text other than a case-insensitive
	 * "true".
	 */
	public boolean getLabelFollowingPath() {
		return Boolean.parseBoolean( labelFollowingPath );
	}

	public void setLabelFollowingPath(String labelFollowingPath) {
		this.labelFollowingPath = labelFollowingPath;
	}

	/**
	 * The numeric part is parsed with Double.parseDouble, so null or non-numeric zoomMin throws;
	 * the unit code is resolved separately by WSUtil.getLinearUnit.
	 */
	public Distance getZoomMin() {
		return new Distance( Double.parseDouble(zoomMin), WSUtil.getLinearUnit(zoomMinLinearUnit) );
	}

	public void setZoomMin(String zoomMin) {
		this.zoomMin = zoomMin;
	}

	/**
	 * Built the same way as getZoomMin, from zoomMax and zoomMaxLinearUnit.
	 */
	public Distance getZoomMax() {
		return new Distance( Double.parseDouble(zoomMax), WSUtil.getLinearUnit(zoomMaxLinearUnit) );

	}

	public void setZoomMax(String zoomMax) {
		this.zoomMax = zoomMax;
	}

	
	public String getZoomMinLinearUnit() {
		return zoomMinLinearUnit;
	}

	
	public void setZoomMinLinearUnit(String zoomMinLinearUnit) {
		this.zoomMinLinearUnit = zoomMinLinearUnit;
	}

	
	public String getZoomMaxLinearUnit() {
		return zoomMaxLinearUnit;
	}

	
	public void setZoomMaxLinearUnit(String zoomMaxLinearUnit) {
		this.zoomMaxLinearUnit = zoomMaxLinearUnit;
	}

	
	public String getRendition() {
		return rendition;
	}

	
	public void setRendition(String rendition) {
		this.rendition = rendition;
	}

	
	/**
	 * "2.5" gives 2.5; Double.parseDouble throws on null or non-numeric text.
	 */
	public double getHorizontalOffset() {
		return Double.parseDouble( horizontalOffset );
	}

	
	public void setHorizontalOffset(String horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}

	
	/**
	 * Parsed like the horizontal offset, with the same exceptions.
	 */
	public double getVerticalOffset() {
		return Double.parseDouble( verticalOffset );
	}

	
	public void setVerticalOffset(String verticalOffset) {
		this.verticalOffset = verticalOffset;
	}

}

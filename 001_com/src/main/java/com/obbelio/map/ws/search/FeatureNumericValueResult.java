/*
 * Adds a formatted value and a formatted rounded value to FeatureValueResult; only the first is
 * set by the constructor.
 */
package com.obbelio.map.ws.search;

import java.io.Serializable;

public class FeatureNumericValueResult extends FeatureValueResult implements Serializable {
	private Object formattedValue;
	/**
	 * The constructor does not set this, so it stays null until setFormattedRoundedValue is
	 * called.
	 */
	private Object formattedRoundedValue;
	
	public FeatureNumericValueResult(Object formattedValue,Object value){
		super(value);
		
		this.formattedValue = formattedValue;
	}
	public Object getFormattedValue() {
		return this.formattedValue;
	}
	public void setFormattedValue(Object formattedValue) {
		this.formattedValue = formattedValue;
	}
	public Object getFormattedRoundedValue() {
		return this.formattedRoundedValue;
	}
	public void setFormattedRoundedValue(Object formattedRoundedValue) {
		this.formattedRoundedValue = formattedRoundedValue;
	}
}

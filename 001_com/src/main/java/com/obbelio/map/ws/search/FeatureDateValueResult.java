/*
 * Adds a formatted form to FeatureValueResult. The constructor takes both forms, passing the raw
 * value to the parent.
 */
package com.obbelio.map.ws.search;

import java.io.Serializable;

public class FeatureDateValueResult extends FeatureValueResult implements
		Serializable {
	private Object formattedValue;

	public FeatureDateValueResult(Object formattedValue, Object value) {
		super(value);

		this.formattedValue = formattedValue;
	}

	public Object getFormattedValue() {
		return this.formattedValue;
	}

	public void setFormattedValue(Object formattedValue) {
		this.formattedValue = formattedValue;
	}

}

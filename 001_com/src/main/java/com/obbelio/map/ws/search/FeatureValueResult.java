package com.obbelio.map.ws.search;

import java.io.Serializable;

/**
 * The value of one column of a found feature; null when the value is null or unreadable.
 */
public class FeatureValueResult implements Serializable {
	private Object value;

	public FeatureValueResult() {
	}

	public FeatureValueResult(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}

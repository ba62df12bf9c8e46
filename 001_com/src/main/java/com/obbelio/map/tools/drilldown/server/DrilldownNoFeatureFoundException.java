/*
 * Checked exception, with an optional message and no cause.
 */
package com.obbelio.map.tools.drilldown.server;

public class DrilldownNoFeatureFoundException extends Exception {

	public DrilldownNoFeatureFoundException() {
		super();
	}
	public DrilldownNoFeatureFoundException(String message) {
		super(message);
	}
}

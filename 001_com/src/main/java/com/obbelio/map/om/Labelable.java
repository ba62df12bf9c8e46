/*
 * Contract for objects that carry a Label callers can read and replace.
 */
package com.obbelio.map.om;

public interface Labelable {
	public Label getLabel();
	public void setLabel(Label label);
}

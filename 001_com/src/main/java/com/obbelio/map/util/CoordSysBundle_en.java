/*
 * English variant: it uses the parent constructor's parse of mapinfow.prj unchanged.
 */
package com.obbelio.map.util;

public class CoordSysBundle_en extends CoordSysBundle {

	public CoordSysBundle_en() {

	}
}

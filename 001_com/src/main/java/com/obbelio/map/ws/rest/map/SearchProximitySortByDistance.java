/*
 * Orders GeometryWithDistance entries by ascending distance, with ties equal, so sorting puts the
 * nearest first.
 */
package com.obbelio.map.ws.rest.map;

import java.util.Comparator;

public class SearchProximitySortByDistance implements
		Comparator<GeometryWithDistance> {

	@Override
	public int compare(GeometryWithDistance f1, GeometryWithDistance f2) {

		if (f1.getDistance() > f2.getDistance()) {
			return 1;
		} else if (f1.getDistance() < f2.getDistance()) {
			return -1;
		}

		return 0;
	}

}

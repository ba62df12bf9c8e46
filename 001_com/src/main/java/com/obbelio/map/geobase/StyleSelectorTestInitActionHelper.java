/*
 * Every method here, including the constructor, has an empty body, so calling any of them changes
 * no state and returns nothing.
 */
package com.obbelio.map.geobase;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class StyleSelectorTestInitActionHelper {

	public StyleSelectorTestInitActionHelper() {

	}

	public void parseObjectsFromOracleSpatial(HttpServletRequest request, Properties prop) {

	}

	public void parseObjectsFromSpatialWare(HttpServletRequest request, Properties prop) {

	}


	public void sqlQuery() {

	}
}

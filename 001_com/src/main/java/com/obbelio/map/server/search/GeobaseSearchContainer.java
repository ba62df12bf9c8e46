/*
 * Groups geobase table results under one level-1 heading linking to the geobase service page; the
 * heading appears only when its single child, a GeobaseTableSearch for the same principal, finds
 * something.
 */
package com.obbelio.map.server.search;

import com.obbelio.util.Tools;

import java.security.Principal;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class GeobaseSearchContainer extends AbstractSearchContainer{

	private Locale locale = null;

	public GeobaseSearchContainer(Principal principal, Locale locale){
		add(new GeobaseTableSearch(principal));
		this.locale = locale;
	}

	public List thisHit(){
		List hit = new LinkedList();

		// The label uses the locale given to the constructor, not the one in HitsMetaData.
		ResourceBundle rb = Tools.getBundle(locale);
		hit.add(rb.getString("search.geobase"));
		hit.add("/ui/base/geobase/GeobaseService.jsp");
		hit.add(LEVEL_1);

		return hit;
	}
}

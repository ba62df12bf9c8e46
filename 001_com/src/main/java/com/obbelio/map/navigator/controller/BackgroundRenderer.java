/*
 * Contract for drawing a map wrapper's background onto a given Graphics2D.
 */
package com.obbelio.map.navigator.controller;

import com.obbelio.map.server.MapWrapper;

import java.awt.Graphics2D;

public interface BackgroundRenderer {

	public void renderBackground(MapWrapper map, Graphics2D g);
	
}

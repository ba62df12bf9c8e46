package com.obbelio.map.ws.util.digester;

/**
 * helps to store one coordinate of a geometry read by Digester
 *
 */
public class DigesterPoint {
	private double x;
	private double y;

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}
}

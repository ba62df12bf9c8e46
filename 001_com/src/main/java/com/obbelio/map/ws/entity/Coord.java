package com.obbelio.map.ws.entity;

import com.zalberio.util.DoublePoint;

/**
 * A converted coordinate and the extra value the client sent with it, written back unchanged.
 */
public class Coord {
	public DoublePoint dp;
	private String extra;

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}

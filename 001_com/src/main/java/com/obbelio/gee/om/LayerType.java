package com.obbelio.gee.om;

/**
 * The kind of a map layer of an Earth Enterprise server; the name is the request type of its
 * tiles.
 */
public enum LayerType {
	ImageryMaps,
	VectorMapsRaster
}

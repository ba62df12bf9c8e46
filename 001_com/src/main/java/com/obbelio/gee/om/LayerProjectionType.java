package com.obbelio.gee.om;

/**
 * The projection of the tiles of an Earth Enterprise map layer.
 */
public enum LayerProjectionType {
	mercator
}

/*
 * Lists four keywords: Zoom, Units, Enable and Alpha.
 */
package com.obbelio.map.parser.wor;

enum Override {
	Zoom,
	Units,
	Enable,
	Alpha
}

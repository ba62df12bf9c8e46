package com.obbelio.map.parser.wor;

/**
 * Renaming a constant changes what name() and valueOf() use.
 */
enum MapStyle {
	//Table info 
	Pen,
	Brush,
	Symbol,
	Line,
	//Text Table info 
	Font,
	
}

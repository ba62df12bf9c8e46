/*
 * Named table layer whose clone gives the copy its own instance of each inherited style object
 * that is set: zoom range, font, brush, pen, symbol, line and label.
 */
package com.obbelio.map.om;

public class TableLayerImpl extends AbstractTableLayer {

	public TableLayerImpl(String name) {
		setName(name);
	}

	@Override
    public Object clone() throws CloneNotSupportedException {
		// At this point the copy shares every style reference with this layer. Each non-null one
		// is replaced below with a clone.
		TableLayer table = (TableLayer) super.clone();
		if (zoomRange != null) {
			table.setZoomRange((ZoomRange) zoomRange.clone());
		}
		if (font != null) {
			table.setFont((Font) font.clone());
		}
		if (brush != null) {
			table.setBrush((Brush) brush.clone());
		}
		if (pen != null) {
			table.setPen((Pen) pen.clone());
		}
		if (symbol != null) {
			table.setSymbol((Symbol) symbol.clone());
		}
		if (line != null) {
			table.setLine((Line) line.clone());
		}
		if (label != null) {
			table.setLabel((Label) label.clone());
		}
		return table;
	}
}

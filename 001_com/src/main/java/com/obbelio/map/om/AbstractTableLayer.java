package com.obbelio.map.om;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of a layer drawn from a table: the table name is the layer name. It holds the single
 * (classic) styles of a Global clause, the stacked visual descriptions, the zoom-dependent
 * overrides, the label and the selectable flag.
 */
public abstract class AbstractTableLayer extends AbstractLayer implements TableLayer {

	protected Font font;
	protected Brush brush;
	protected Pen pen;
	protected Symbol symbol;
	protected Line line;
	protected Label label;

	/** Layers start selectable; a "Selectable Off" clause clears it. */
	protected boolean selectable = true;

	protected List<VisualDescription> visualDescriptions;

	/** null when the layer has no override. */
	protected List<TableLayerOverride> tableLayerOverrides;

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * The table is found in the workspace under the layer name, so pointing the layer at another
	 * table renames it.
	 */
	public void setTable(String table) {
		setName(table);
	}

	public List<VisualDescription> getVisualDescriptions() {
		return visualDescriptions;
	}

	/**
	 * With enhanced, a layer without stacked styles gives its classic override as a one-element
	 * list; otherwise the stacked styles as they are.
	 */
	public List<VisualDescription> getVisualDescriptions(boolean enhanced) {
		if (enhanced && (visualDescriptions == null || visualDescriptions.isEmpty())) {
			VisualDescription vd = getOverrideVisualDescription();
			return vd == null ? visualDescriptions : Collections.singletonList(vd);
		}
		return visualDescriptions;
	}

	public void setVisualDescriptions(List<VisualDescription> visualDescriptions) {
		this.visualDescriptions = visualDescriptions;
	}

	/**
	 * The first stacked style, else the classic override.
	 */
	public VisualDescription getVisualDescription() {
		if (visualDescriptions != null && !visualDescriptions.isEmpty()) {
			return visualDescriptions.get(0);
		}
		return getOverrideVisualDescription();
	}

	public List<TableLayerOverride> getTableLayerOverrides() {
		return tableLayerOverrides;
	}

	public void setTableLayerOverrides(List<TableLayerOverride> tableLayerOverrides) {
		this.tableLayerOverrides = tableLayerOverrides;
	}

	public void addTableLayerOverride(TableLayerOverride override) {
		if (tableLayerOverrides == null) {
			tableLayerOverrides = new ArrayList<TableLayerOverride>();
		}
		tableLayerOverrides.add(override);
	}

	/**
	 * The classic styles of the layer as one new description, or null when none is set.
	 */
	public VisualDescription getOverrideVisualDescription() {
		if (brush == null && line == null && pen == null && symbol == null) {
			return null;
		}
		return new VisualDescription(brush, line, pen, symbol);
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Brush getBrush() {
		return brush;
	}

	public void setBrush(Brush brush) {
		this.brush = brush;
	}

	public Pen getPen() {
		return pen;
	}

	public void setPen(Pen pen) {
		this.pen = pen;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	public Line getLine() {
		return line;
	}

	public void setLine(Line line) {
		this.line = line;
	}

	public Label getLabel() {
		return label;
	}

	public void setLabel(Label label) {
		this.label = label;
	}
}

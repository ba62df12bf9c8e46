package com.obbelio.map.ws.entity;

/**
 * What a client sees of one layer or layer group: its identity, visibility, zoom limits and label.
 */
public class LayerStatus {
	private int id;
	private String name;
	private String alias;
	private boolean visible;
	private double mapZoom;
	private String mapZoomUnit;
	private ZoomRange zoomRange;
	private boolean labelVisible;
	private String label;
	private ZoomRange labelZoomRange;
	private boolean selectable;
	private boolean theme;
	private boolean group;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public double getMapZoom() {
		return mapZoom;
	}

	public void setMapZoom(double mapZoom) {
		this.mapZoom = mapZoom;
	}

	public String getMapZoomUnit() {
		return mapZoomUnit;
	}

	public void setMapZoomUnit(String mapZoomUnit) {
		this.mapZoomUnit = mapZoomUnit;
	}

	public ZoomRange getZoomRange() {
		return zoomRange;
	}

	public void setZoomRange(ZoomRange zoomRange) {
		this.zoomRange = zoomRange;
	}

	public boolean isLabelVisible() {
		return labelVisible;
	}

	public void setLabelVisible(boolean labelVisible) {
		this.labelVisible = labelVisible;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public ZoomRange getLabelZoomRange() {
		return labelZoomRange;
	}

	public void setLabelZoomRange(ZoomRange labelZoomRange) {
		this.labelZoomRange = labelZoomRange;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isTheme() {
		return theme;
	}

	public void setTheme(boolean theme) {
		this.theme = theme;
	}

	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}
}

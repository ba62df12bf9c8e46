package com.obbelio.map.ws.entity;

import java.util.List;

/**
 * The state of a client's map session, kept in the HTTP session under its token: map view, layers,
 * config and status typed, every other key the client sent in the attributes.
 */
public class State extends AbstractEntity {
	private String token;
	private String poolName;
	private Config config;
	private List<LayerStatus> layersStatus;
	private Bounds bounds;
	private Point center;
	private double zoom;
	private Status status;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public Config getConfig() {
		return config;
	}

	public void setConfig(Config config) {
		this.config = config;
	}

	public List<LayerStatus> getLayersStatus() {
		return layersStatus;
	}

	public void setLayersStatus(List<LayerStatus> layersStatus) {
		this.layersStatus = layersStatus;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	public Point getCenter() {
		return center;
	}

	public void setCenter(Point center) {
		this.center = center;
	}

	public double getZoom() {
		return zoom;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}

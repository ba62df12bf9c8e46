/*
 * Serializable bean whose getter and setter pairs let Axis's bean serializer read and write its
 * seven fields, as the search stub registers it.
 */
package com.obbelio.map.ws.search.client;

/**
 * Axis bean for the FeatureGeometryInfo XML type: the geometry type of a found feature, its
 * bounds and a point of it.
 */
public class FeatureGeometryInfo implements java.io.Serializable {
    /**
     * Primitive fields start at 0, so a bean whose fields the answer leaves unset reads as type 0,
     * with its bounds and point all at (0, 0).
     */
    private int type;
    private double xmin;
    private double ymin;
    private double xmax;
    private double ymax;
    private double x;
    private double y;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getXmin() {
        return xmin;
    }

    public void setXmin(double xmin) {
        this.xmin = xmin;
    }

    public double getYmin() {
        return ymin;
    }

    public void setYmin(double ymin) {
        this.ymin = ymin;
    }

    public double getXmax() {
        return xmax;
    }

    public void setXmax(double xmax) {
        this.xmax = xmax;
    }

    public double getYmax() {
        return ymax;
    }

    public void setYmax(double ymax) {
        this.ymax = ymax;
    }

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

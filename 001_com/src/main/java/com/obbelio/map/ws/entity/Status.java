/*
 * Plain bean holding a map status: bounds, center point, display unit string, and four further
 * points (centerLeft, centerRight, centerTop, centerBottom). Each setter stores exactly what it is
 * given, null included, and nothing links the center to the bounds or to the four side points, so
 * callers must keep them consistent.
 */
package com.obbelio.map.ws.entity;

public class Status {

    private Bounds bounds;  
    private Point center;
    private String displayUnit;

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

    public String getDisplayUnit() {
        return displayUnit;
    }

    public void setDisplayUnit(String displayUnit) {
        this.displayUnit = displayUnit;
    }

    /**
     * Package-private, unlike the three fields above, so classes in this package can also read and
     * set them directly without the accessors.
     */
    Point centerLeft;
    Point centerRight;
    Point centerTop;
    Point centerBottom;

    public Point getCenterLeft() {
        return centerLeft;
    }

    public void setCenterLeft(Point centerLeft) {
        this.centerLeft = centerLeft;
    }

    public Point getCenterRight() {
        return centerRight;
    }

    public void setCenterRight(Point centerRight) {
        this.centerRight = centerRight;
    }

    public Point getCenterTop() {
        return centerTop;
    }

    public void setCenterTop(Point centerTop) {
        this.centerTop = centerTop;
    }

    public Point getCenterBottom() {
        return centerBottom;
    }

    public void setCenterBottom(Point centerBottom) {
        this.centerBottom = centerBottom;
    }   
    
    }

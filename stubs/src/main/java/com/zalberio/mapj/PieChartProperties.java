/* Stand-in for the mapping engine: how a pie chart analysis layer draws its charts. */
package com.zalberio.mapj;

import com.zalberio.graphics.Rendition;

import java.util.ArrayList;
import java.util.List;

public class PieChartProperties {

    private List sectionFillStyles = new ArrayList();
    private Rendition lineStyle;
    private float startAngle;
    private boolean drawnClockwise;

    /** One fill rendition per section, in column order. */
    public List getSectionFillStyles() {
        return sectionFillStyles;
    }

    public void setSectionFillStyles(List sectionFillStyles) {
        this.sectionFillStyles = sectionFillStyles;
    }

    public Rendition getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(Rendition lineStyle) {
        this.lineStyle = lineStyle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public boolean isDrawnClockwise() {
        return drawnClockwise;
    }

    public void setDrawnClockwise(boolean drawnClockwise) {
        this.drawnClockwise = drawnClockwise;
    }
}

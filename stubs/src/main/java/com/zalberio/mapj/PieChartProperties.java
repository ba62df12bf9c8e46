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

    public void setSectionFillStyles(List sectionFillStyles) {
        this.sectionFillStyles = sectionFillStyles;
    }

    public void setLineStyle(Rendition lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setDrawnClockwise(boolean drawnClockwise) {
        this.drawnClockwise = drawnClockwise;
    }
}

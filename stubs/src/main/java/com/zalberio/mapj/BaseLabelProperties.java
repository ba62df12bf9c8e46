/* Stand-in for the mapping engine: how a layer's features are labelled (expression, placement, rendition, zoom range). */
package com.zalberio.mapj;

import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

public class BaseLabelProperties {

    public static final Integer HORIZ_ALIGN_DEFAULT = Integer.valueOf(9);
    public static final Integer HORIZ_ALIGN_LEFT = Integer.valueOf(1);
    public static final Integer HORIZ_ALIGN_CENTER = Integer.valueOf(2);
    public static final Integer HORIZ_ALIGN_RIGHT = Integer.valueOf(3);
    public static final Integer VERT_ALIGN_DEFAULT = Integer.valueOf(19);
    public static final Integer VERT_ALIGN_TOP = Integer.valueOf(11);
    public static final Integer VERT_ALIGN_CENTER = Integer.valueOf(12);
    public static final Integer VERT_ALIGN_BASELINE = Integer.valueOf(10);
    public static final Integer VERT_ALIGN_BOTTOM = Integer.valueOf(13);

    public static final int MULTILINE_TEXT_OFF = 0;
    public static final int MULTILINE_TEXT_ON = 1;
    public static final int MULTILINE_TEXT_COMPUTE = 2;

    public static final int GEOMETRY_DEFAULT = 0;

    private String labelExpression;
    private Rendition rendition;
    private Integer horizontalAlignment = HORIZ_ALIGN_DEFAULT;
    private Integer verticalAlignment = VERT_ALIGN_DEFAULT;
    private DoublePoint offset;
    private int priority;
    private boolean duplicationAllowed;
    private boolean overlapAllowed;
    private boolean labelFollowingPath;
    private boolean lineLabelHorizontal;
    private int multiLineTextMode = MULTILINE_TEXT_OFF;
    private int geometryCalculationMode = GEOMETRY_DEFAULT;
    private boolean zoom;
    private Distance zoomMin;
    private Distance zoomMax;

    public BaseLabelProperties() {
    }

    /** A copy of the given properties. */
    public BaseLabelProperties(BaseLabelProperties p) {
        labelExpression = p.labelExpression;
        rendition = p.rendition;
        horizontalAlignment = p.horizontalAlignment;
        verticalAlignment = p.verticalAlignment;
        offset = p.offset;
        priority = p.priority;
        duplicationAllowed = p.duplicationAllowed;
        overlapAllowed = p.overlapAllowed;
        labelFollowingPath = p.labelFollowingPath;
        lineLabelHorizontal = p.lineLabelHorizontal;
        multiLineTextMode = p.multiLineTextMode;
        geometryCalculationMode = p.geometryCalculationMode;
        zoom = p.zoom;
        zoomMin = p.zoomMin;
        zoomMax = p.zoomMax;
    }

    public String getLabelExpression() {
        return labelExpression;
    }

    public void setLabelExpression(String labelExpression) {
        this.labelExpression = labelExpression;
    }

    public Rendition getRendition() {
        return rendition;
    }

    public void setRendition(Rendition rendition) {
        this.rendition = rendition;
    }

    public Integer getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(Integer horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public Integer getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(Integer verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    /** The label's offset from its anchor, in pixels. */
    public DoublePoint getOffset() {
        return offset;
    }

    public void setOffset(DoublePoint offset) {
        this.offset = offset;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isDuplicationAllowed() {
        return duplicationAllowed;
    }

    public void setDuplicationAllowed(boolean duplicationAllowed) {
        this.duplicationAllowed = duplicationAllowed;
    }

    public boolean isOverlapAllowed() {
        return overlapAllowed;
    }

    public void setOverlapAllowed(boolean overlapAllowed) {
        this.overlapAllowed = overlapAllowed;
    }

    public boolean isLabelFollowingPath() {
        return labelFollowingPath;
    }

    public void setLabelFollowingPath(boolean labelFollowingPath) {
        this.labelFollowingPath = labelFollowingPath;
    }

    public void setLineLabelHorizontal(boolean lineLabelHorizontal) {
        this.lineLabelHorizontal = lineLabelHorizontal;
    }

    public void setMultiLineTextMode(int multiLineTextMode) {
        this.multiLineTextMode = multiLineTextMode;
    }

    public void setGeometryCalculationMode(int geometryCalculationMode) {
        this.geometryCalculationMode = geometryCalculationMode;
    }

    /** True when labels are drawn only between the zoom minimum and maximum. */
    public boolean isZoom() {
        return zoom;
    }

    public void setZoom(boolean zoom) {
        this.zoom = zoom;
    }

    public Distance getDistanceMin() {
        return zoomMin;
    }

    public Distance getDistanceMax() {
        return zoomMax;
    }

    public void setZoomMin(Distance zoomMin) {
        this.zoomMin = zoomMin;
    }

    public void setZoomMax(Distance zoomMax) {
        this.zoomMax = zoomMax;
    }

    /** The zoom minimum in its own unit. */
    public double getZoomMin() {
        return zoomMin.getScalarValue();
    }

    /** The zoom maximum in its own unit. */
    public double getZoomMax() {
        return zoomMax.getScalarValue();
    }

    /** Sets the zoom minimum in the unit it has (kilometres when it has none). */
    public void setZoomMin(double value) {
        zoomMin = new Distance(value, zoomMin == null ? LinearUnit.kilometer : zoomMin.getLinearUnit());
    }

    /** Sets the zoom maximum in the unit it has (kilometres when it has none). */
    public void setZoomMax(double value) {
        zoomMax = new Distance(value, zoomMax == null ? LinearUnit.kilometer : zoomMax.getLinearUnit());
    }

    public ZoomConstraints getZoomConstraints() {
        return new ZoomConstraints(zoomMin, zoomMax);
    }

    /** The zoom range between which labels are drawn. */
    public static class ZoomConstraints {

        private final Distance minZoom;
        private final Distance maxZoom;

        ZoomConstraints(Distance minZoom, Distance maxZoom) {
            this.minZoom = minZoom;
            this.maxZoom = maxZoom;
        }

        public Distance getMinZoom() {
            return minZoom;
        }

        public Distance getMaxZoom() {
            return maxZoom;
        }
    }
}

/*
 * Base for builders that set up a theme layer on a map wrapper: build calls the subclass's
 * setLayer. Shared static helpers pick a legend name by the theme's concrete class. Two protected
 * helpers change a Rendition in place to match a VisualDescription, one for sizes and one for
 * colors. The order of steps in the color helper matters, because later writes to the same key
 * replace earlier ones.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;

import java.awt.Color;
import java.util.Locale;

public abstract class ThematicBuilder implements Builder {

    /**
     * Kept for subclasses, which use it when building their layer in setLayer.
     */
    protected MapWrapper mapWrapper;

    private String themeName = "";

    public ThematicBuilder(MapWrapper mapWrapper) {
        this.mapWrapper = mapWrapper;
    }

    public void build() throws Exception {
        setLayer();
    }

    protected abstract void setLayer() throws Exception;

    public static String getThemeName(ThemeLayer theme, Locale locale, Workspace workspace) {
        return theme.getThemeName(locale, workspace);
    }

    /**
     * The instanceof checks are tried in this order; the first match hands off to that builder's
     * static method. Any other theme gets its plain name, with no locale or workspace.
     */
    public static String getLegendName(ThemeLayer theme, Locale locale, Workspace workspace) {

        if (theme instanceof BarChartTheme) {
            return BarChartThemeBuilder.getLegendName(theme, locale, workspace);
        } else if (theme instanceof PieChartTheme) {
            return PieChartThemeBuilder.getLegendName(theme, locale, workspace);
        } else if (theme instanceof RangedTheme) {
            return RangedThemeBuilder.getLegendName(theme, locale, workspace);
        } else if (theme instanceof GradSymbol) {
            return GradSymbolBuilder.getLegendName(theme, locale, workspace);
        } else if (theme instanceof IndividualValue) {
            return IndividualValueBuilder.getLegendName(theme, locale, workspace);
        }
        return theme.getThemeName();
    }

    protected Rendition modifyRenditionSize(Rendition rend, VisualDescription vd, int resolution, int geometry) throws Exception {

        // Region geometry is not accepted here and stops the call with an unchecked exception.
        if (geometry == Geometry.TYPE_REGION)
            throw new java.lang.RuntimeException(" Bizzard, Region as Geometry type");

        if (vd.getPen() != null) {
            rend
                    .setValue(Rendition.STROKE_WIDTH, com.obbelio.map.om.MapUtils.transformPointsToPixels(resolution, vd.getPen()
                            .getThickness()));
        }

        // The line thickness is written after the pen's, so when both are present the line's width
        // is the one kept.
        if (vd.getLine() != null) {
            rend.setValue(Rendition.STROKE_WIDTH, com.obbelio.map.om.MapUtils.transformPointsToPixels(resolution, vd.getLine()
                    .getThickness()));
        }

        // The symbol size is stored here as a plain pixel number, not wrapped as a Distance.
        if (vd.getSymbol() != null) {
            rend
                    .setValue(Rendition.FONT_SIZE, com.obbelio.map.om.MapUtils.transformFontSizeToPixels(resolution, vd.getSymbol()
                            .getSize()));
        }

        return rend;
    }

    protected Rendition modifyRenditionColor(Rendition rend, VisualDescription vd, int geometry) throws Exception {

        if (vd.getBrush() != null) {

            Object fill = rend.getValue(Rendition.FILL);

            // a fill that is not a plain color is a nested rendition (pattern fill)
            if (fill != null && !(fill instanceof Color)) {

                ((Rendition) fill).setValue(Rendition.SYMBOL_FOREGROUND, new Color(vd.getBrush().getColor()));
            } else {
                rend.setValue(Rendition.FILL, new Color(vd.getBrush().getColor()));
            }

            if (vd.getSymbol() == null) {
                rend.setValue(Rendition.SYMBOL_FOREGROUND, new Color(vd.getBrush().getColor()));
            }

            // On line geometry, a brush with no line sets the stroke color; the pen is skipped for
            // lines further down, so a red brush with a blue pen still gives a red stroke.
            if (vd.getLine() == null && vd.getPen() == null && geometry == Geometry.TYPE_LINE) {
                rend.setValue(Rendition.STROKE, new Color(vd.getBrush().getColor()));
            }

            if (vd.getLine() == null && geometry == Geometry.TYPE_LINE) {
                rend.setValue(Rendition.STROKE, new Color(vd.getBrush().getColor()));
            }
        }
        // Line colors come after brush colors, so on line geometry the line's stroke replaces
        // anything the brush set.
        if (vd.getLine() != null) {

            if (geometry == Geometry.TYPE_LINE) {
                rend.setValue(Rendition.STROKE, new Color(vd.getLine().getColor()));
            }

            if (vd.getSymbol() == null) {
                rend.setValue(Rendition.SYMBOL_FOREGROUND, new Color(vd.getLine().getColor()));
            }

            if (vd.getBrush() == null) {
                rend.setValue(Rendition.FILL, new Color(vd.getLine().getColor()));
            }
        }

        if (vd.getSymbol() != null) {
            rend.setValue(Rendition.SYMBOL_FOREGROUND, new Color(vd.getSymbol().getColor()));

            // The symbol color replaces the fill whether or not a brush is present, overriding the
            // brush color written above.
            rend.setValue(Rendition.FILL,new Color(vd.getSymbol().getColor()));
            if (vd.getBrush() == null) {
                rend.setValue(Rendition.FILL,new Color(vd.getSymbol().getColor()));
            }

            if (vd.getLine() == null && vd.getPen() == null && geometry == Geometry.TYPE_LINE) {
                rend.setValue(Rendition.STROKE, new Color(vd.getSymbol().getColor()));
            }
        }

        if (vd.getPen() != null) {

            // The pen sets the stroke only for non-line geometry, and runs last so its color wins
            // there.
            if (geometry != Geometry.TYPE_LINE) {
                rend.setValue(Rendition.STROKE, new Color(vd.getPen().getColor()));
            }
        }

        return rend;
    }

}

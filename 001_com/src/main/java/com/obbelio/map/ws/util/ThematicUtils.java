/*
 * Static helpers that build the styling parts of map themes. Most take a geometry type and branch
 * the same way: regions get a brush and pen, lines get a line, points get a symbol, and any other
 * type leaves the parts null or the object unchanged. buildValues sets a GradSymbol's at-value
 * from a column scan, and the three legend-value methods read it back as fixed fractions.
 * getTreeSet supplies a sorted set that orders values numerically when they parse as numbers and
 * by collation otherwise.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.stats.ColumnStatisticsImpl;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;

import java.text.Collator;
import java.util.Comparator;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classe utilitaire pour réaliser des traitements sur les
 * surcharges/thématiques. Le nom de la classe ne doit pas être trop générique.
 * 
 * 
 */
public class ThematicUtils {

    /**
     * Used only by setDefaultVisualDescription to record a failed default lookup.
     */
    private static final Log log = LogFactory.getLog( ThematicUtils.class );

    /**
     * Assigne la valeur maximum de la thématique.
     * 
     * Utilisé par la surcharge
     * {@link com.obbelio.map.om.GradSymbol}.
     * 
     * @param layer {@link FeatureLayer}
     * @param gradSymbol {@link GradSymbol}
     * @param fieldName Nom du champ
     * @param tailleSymbolMax Taille maximum
     * @return
     * @throws Exception
     */
    public static GradSymbol buildValues(
            FeatureLayer layer, 
            GradSymbol gradSymbol, 
            String fieldName, 
            int tailleSymbolMax ) throws Exception {

        // The maximum is read as a double and narrowed to float before it becomes the at-value.
        float valeurMax;
        ColumnStatistics colStats;

        Vector tempVector = new Vector();
        tempVector.add( fieldName );

        // Searches every feature but requests only fieldName, so the statistics are computed over
        // that one column.
        FeatureSet fs = layer.searchAll( tempVector, new QueryParams( SearchType.mbr, false, false, false,
                false, false ) );

        // The finally block disposes the feature set whether or not computing the statistics
        // throws.
        try {
            colStats = new ColumnStatisticsImpl( fs, fieldName );
            valeurMax = (float) colStats.getMax().getDouble();
        } finally {
            fs.dispose();
        }
        
        // The GradSymbol passed in is modified in place and then returned.
        gradSymbol.setAtValue( valeurMax );
        gradSymbol.setMaxSize( tailleSymbolMax );

        return gradSymbol;
    }

    /**
     * Renvoie la couche correspondant au layerID.
     * 
     * @param mapWrapper
     * @param layerID
     * @return
     */
    public static LayerInterface getParent( MapWrapper mapWrapper, String layerID ) {

        Geoset geoset = mapWrapper.getWorkspace().getGeoset();
        return geoset.findLayerByID( layerID );
    }

    /**
     * Set {@link VisualDescription} in {@link GradSymbol} structure and,
     * optionally, its inflectSymbol.
     * @param gradSymbol {@link GradSymbol} structure to set symbols to
     * @param sym {@link Symbol} to use as basis for {@link GradSymbol}'s  Symbol
     * @param inflect Create an Inflection Symbol using same rules as for normal
     *        Symbol (to match variable symbol size)?
     * @return {@link GradSymbol} with symbol objects ready for insertion into 
     *         {@link IndividualValue}
     */
    public static GradSymbol buildSymbols( GradSymbol gradSymbol, Symbol sym, boolean inflect ) {

        // Only the symbol slot of the description is filled; with inflect, the normal and
        // inflection parts share the same Symbol object.
        gradSymbol.setVisualDescription( new VisualDescription( null, null, null, sym ) );

        if ( inflect ) {
            gradSymbol.setInflectSymbol( sym );
            gradSymbol.setInflectVisualDescription( new VisualDescription( null, null, null, sym ) );
        }
        return gradSymbol;
    }

    /**
     * Turns on exactly one of shades, lines or symbols for a region, line or point type; any other
     * type leaves the legend unchanged.
     */
    public static Legend setLegendObject( Legend legend, int geometryType ) {
        if ( geometryType == Geometry.TYPE_REGION ) {
            legend.setShades( true );
            legend.setLines( false );
            legend.setSymbols( false );
        } else if ( geometryType == Geometry.TYPE_LINE ) {
            legend.setShades( false );
            legend.setLines( true );
            legend.setSymbols( false );
        } else if ( geometryType == Geometry.TYPE_POINT ) {
            legend.setShades( false );
            legend.setLines( false );
            legend.setSymbols( true );
        }

        return legend;
    }

    /**
     * For a geometry type other than region, line or point, all four parts stay null and the
     * description is empty.
     */
    public static VisualDescription createVisualDescription( int geometryType, int color, int symbolShape,
            int symbolSize, String symbolFont ) {
        Brush brush = null;
        Pen pen = null;
        Line line = null;
        Symbol symbol = null;

        if ( geometryType == Geometry.TYPE_REGION ) {
            brush = createBrush( color );
            pen = createPen();
            line = null;
            symbol = null;
        } else if ( geometryType == Geometry.TYPE_LINE ) {
            brush = null;
            pen = null;
            line = createLine( color );
            symbol = null;
        } else if ( geometryType == Geometry.TYPE_POINT ) {
            brush = null;
            pen = null;
            line = null;
            symbol = createSymbol( color, symbolShape, symbolSize, symbolFont );
        }
        return new VisualDescription( brush, line, pen, symbol );
    }

    /**
     * For points, builds a new Symbol that copies shape, size, font, font size, custom style, font
     * style, compatibility and bitmap name from pSymbol but takes the given color, so pSymbol
     * itself stays unchanged. When pSymbol is null, the default symbol is used and color is not
     * applied.
     */
    public static VisualDescription createVisualDescription( int geometryType, int color, Symbol pSymbol ) {
        Brush brush = null;
        Pen pen = null;
        Line line = null;
        Symbol symbol = null;

        if ( geometryType == Geometry.TYPE_REGION ) {
            brush = createBrush( color );
            pen = createPen();
            line = null;
            symbol = null;
        } else if ( geometryType == Geometry.TYPE_LINE ) {
            brush = null;
            pen = null;
            line = createLine( color );
            symbol = null;
        } else if ( geometryType == Geometry.TYPE_POINT ) {
            brush = null;
            pen = null;
            line = null;
            if ( pSymbol != null ) {
                // pSymbol.getFont() must be non-null here, because its size is read.
                symbol = new Symbol( pSymbol.getShape(), color, pSymbol.getSize(), pSymbol.getFont(),
                        pSymbol.getFont().getSize() );
                symbol.setCustomStyle( pSymbol.getCustomStyle() );
                symbol.setFontStyle( pSymbol.getFontStyle() );
                symbol.setCompatible( pSymbol.isCompatible() );
                if ( pSymbol.getBitmapName() != null )
                    symbol.setBitmapName( pSymbol.getBitmapName() );
            } else {
                symbol = Symbol.getDefaultSymbol();
            }
        }

        return new VisualDescription( brush, line, pen, symbol );
    }

    /**
     * 
     * @param geometryType
     * @param color
     * @param pSymbol already parametered
     * @param symbolShape used only when pSymbol is null
     * 
     * @param symbolSize used only when pSymbol is null
     * 
     * @param symbolFont used only when pSymbol is null
     * @return
     */
    public static VisualDescription createVisualDescription( int geometryType, int color, Symbol pSymbol,
            int symbolShape, int symbolSize, String symbolFont ) {
        Brush brush = null;
        Pen pen = null;
        Line line = null;
        Symbol symbol = null;

        if ( geometryType == Geometry.TYPE_REGION ) {
            brush = createBrush( color );
            pen = createPen();
            line = null;
            symbol = null;
        } else if ( geometryType == Geometry.TYPE_LINE ) {
            brush = null;
            pen = null;
            line = createLine( color );
            symbol = null;
        } else if ( geometryType == Geometry.TYPE_POINT ) {
            brush = null;
            pen = null;
            line = null;
            if ( pSymbol != null ) {
                // Unlike the overload above, this reuses pSymbol and sets its color in place, so
                // the caller's symbol changes too.
                symbol = pSymbol;
                symbol.setColor( color );
            } else {
                symbol = createSymbol( color, symbolShape, symbolSize, symbolFont );
            }
        }
        return new VisualDescription( brush, line, pen, symbol );
    }

    public static Brush createBrush( int color_i ) {
        int pattern = 2; // solid

        // Definition de la couleur de fond.
        int backgoundColor = 0xffffff; // white
        int foregroundColor = color_i;
        return new Brush( pattern, foregroundColor, backgoundColor );
    }

    /**
     * Region descriptions use this as the outline: thickness 1 and pattern 2, as in createBrush,
     * with color 0.
     */
    public static Pen createPen() {
        int thickness = 1;
        int pattern = 2; // solid
        int color = 0;
        return new Pen( thickness, pattern, color );
    }

    /**
     * Same thickness and pattern as createPen, but with the caller's color.
     */
    public static Line createLine( int color_i ) {
        int thickness = 1;
        int pattern = 2;
        int color = color_i;
        return new Line( thickness, pattern, color );
    }

    public static Symbol createSymbol( int color_i, int symbolShape, int symbolSize, String symbolFont ) {
        int shape = symbolShape;
        int color = color_i;
        int size = symbolSize;
        Symbol sym = new Symbol( shape, color, size );
        // The font is selected by name with style argument 0; shape and size are passed through
        // unchecked.
        Font symfont = new Font( symbolFont, 0 );
        sym.setFont( symfont );
        return sym;
    }

    /**
     * If a default getter throws, the error is logged and the description is still set with
     * whatever parts were assigned before the failure; the same IndividualValue is returned.
     */
    public static IndividualValue setDefaultVisualDescription( IndividualValue individualValue, int geometryType ) {

        Brush brush = null;
        Pen pen = null;
        Line line = null;
        Symbol symbol = null;

        try {
            if ( geometryType == Geometry.TYPE_REGION ) {
                brush = Brush.getDefaultBrush();
                pen = Pen.getDefaultPen();
                line = null;
                symbol = null;
            } else if ( geometryType == Geometry.TYPE_LINE ) {
                brush = null;
                pen = null;
                line = Line.getDefaultLine();
                symbol = null;
            } else if ( geometryType == Geometry.TYPE_POINT ) {
                brush = null;
                pen = null;
                line = null;
                symbol = Symbol.getDefaultSymbol();
            }
        } catch ( Exception e ) {
            log.error( e );
        }

        individualValue.setDefautVisualDescription( new VisualDescription( brush, line, pen, symbol ) );
        return individualValue;
    }

    public static TreeSet getTreeSet() {
        // Numbers compare by value, so "9" sorts before "10", unlike plain string order. "1" and
        // "1.0" compare equal, so only the first one added is kept. If either value does not
        // parse, both strings are compared by collation instead.
        TreeSet tree = new TreeSet( new Comparator() {

            @Override
            public int compare( Object o1, Object o2 ) {
                try {
                    double n1 = Double.parseDouble( o1.toString() );
                    double n2 = Double.parseDouble( o2.toString() );
                    if ( n1 < n2 )
                        return -1;
                    if ( n1 == n2 )
                        return 0;
                    if ( n1 > n2 )
                        return +1;
                } catch ( NumberFormatException nfe ) {
                    // A Collator for the default locale is fetched on each comparison that falls
                    // back to text.
                    return Collator.getInstance().compare( o1.toString(), o2.toString() );
                }

                // Reached only when a parsed value is NaN: all three tests fail, so NaN compares
                // equal to anything and the set treats it as already present.
                return 0;
            }

            // Reports this comparator unequal to every object, itself included; this does not
            // affect how the set orders its elements.
            public boolean equals( Object obj ) {
                return false;
            }
        } );

        return tree;
    }

    /**
     * Legend values derive from the at-value: with 200 the maximum is 200, the medium value 100
     * and the minimum 20.
     */
    public static double getMaxLegendValue(
            GradSymbol grad ) {
        return grad.getAtValue();
    }

    public static double getMediumLegendValue(
            GradSymbol grad ) {
        return grad.getAtValue() / 2.0;
    }

    public static double getMinLegendValue( GradSymbol grad ) {
        return grad.getAtValue() / 10.0;
    }
}

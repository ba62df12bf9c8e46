/*
 * Keeps a single point marker on the map wrapper's annotation layer, identified by a fixed primary
 * key. removeAnnotation searches the whole layer, deletes the first feature whose key matches and
 * then bumps the wrapper's modification count. addAnnotation builds a point from a MapBasic symbol
 * string with that same key and adds it. Callers such as ZoomAndCenterToolBean remove before
 * adding so the previous marker is replaced. addAnnotation switches the MapJ numeric coordinate
 * system to the display one for its work and restores the caller's system afterwards.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.server.MapWrapper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.DoublePoint;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StatusAnnotation
{
    /**
     * Key shared by both methods: addAnnotation stamps it on the new point, and removeAnnotation
     * compares it numerically to find that point again.
     */
    private static final int ANNOTATION_PRIMARYKEY = 154805;
    private static final Log log = LogFactory.getLog(StatusAnnotation.class);
    /**
     * Remove existing annotation
     * @param mapWrapper MapWrapper
     * @throws Exception
     */
    public static void removeAnnotation(MapWrapper mapWrapper) throws Exception
    {
        FeatureLayer annotation=mapWrapper.getAnnotationLayer();
        FeatureSet fs = null;
        Vector vect = new Vector();
        // Every column of the layer's table is requested, in table order, so the search returns
        // whole features.
        for(int i = 0;i<annotation.getTableInfo().getColumnCount();i++)
        {
            vect.add(annotation.getTableInfo().getColumnName(i));
        }
        try
        {
            // Searches the entire layer rather than a region, since the marker can sit anywhere on
            // the map.
            QueryParams qp = new QueryParams(false, false, false, false, false, SearchType.entire);
            fs = annotation.searchAll(vect, qp);
            Feature f;
            while ((f = fs.getNextFeature()) != null)
            {
                try
                {
                    // The key is compared as a double parsed from its string form, so either an
                    // integer or a decimal rendering of the constant matches. A key that does not
                    // parse is logged and the scan moves on to the next feature.
                    double pk=new Double(f.getPrimaryKey().toString()).doubleValue();
                    if(pk==ANNOTATION_PRIMARYKEY)
                    {
                        mapWrapper.getAnnotationLayer().removeFeature(f.getPrimaryKey());
                        // Stops at the first match; any later features carrying the same key stay
                        // on the layer.
                        break;
                    }
                }
                catch ( NumberFormatException nfe )
                {
                    log.error(nfe);
                }

            }
        }
        finally
        {
            // The feature set is disposed even when the search or removal throws; fs is still null
            // if searchAll itself failed.
            if (fs != null)
            {
                fs.dispose();
            }
        }
        // Reached only when no exception escaped, and it runs even when no marker was found.
        mapWrapper.incModifCount();
    }

    /**
     * Add annotation
     * @param mapWrapper MapWrapper
     * @param x double
     * @param y double
     * @param mapBasicSymbol String
     * @throws Exception Exception
     */
    public static void addAnnotation(MapWrapper mapWrapper, double x, double y, String mapBasicSymbol) throws Exception
    {
        // we save the current numeric coordsys
        CoordSys prevCoord = mapWrapper.getMapJ().getNumericCoordSys();
        // and we switch mapj to the display coordsys
        mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
        // Because the numeric system was just set to the display one, x and y are read as display
        // coordinates.
        FeatureFactory fact = mapWrapper.getMapJ().getFeatureFactory();
        //  Create a point
        DoublePoint pt = new DoublePoint(x, y);
        String sCstmSymbol = mapBasicSymbol;
        // then, create the MapInfo Rendition
        Rendition rendition = RenditionFactory.createFromMapBasic(sCstmSymbol);
        // The point carries two attributes, the key first and then an empty label, and the key
        // attribute also becomes the primary key that removeAnnotation matches.
        Attribute attLabel = new Attribute("");
        Attribute attPrimaryKey = new Attribute(ANNOTATION_PRIMARYKEY);
        Feature feat = fact.createPoint(pt, rendition, null, new Attribute[]
                {
                attPrimaryKey, attLabel }
            , new PrimaryKey(attPrimaryKey));
        FeatureLayer annotLayer=mapWrapper.getAnnotationLayer();
        // add the point to the annotation layer
        annotLayer.setAutoLabel(false);
        // Auto-labelling is turned off just before this add and switched back on after the layer
        // is enabled, so the layer ends up visible and labelled.
        annotLayer.addFeature(feat);
        annotLayer.setEnabled(true);
        annotLayer.setAutoLabel(true);
        // Restores the caller's numeric coordinate system; this line is skipped if any earlier
        // step throws.
        mapWrapper.getMapJ().setNumericCoordSys(prevCoord);
    }
}

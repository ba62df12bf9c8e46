package com.obbelio.map.loader;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.MapUtils;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.util.LegendUtils;
import com.obbelio.map.util.TranslucidityUtils;
import com.obbelio.util.Tools;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.legend.CartographicLegend;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;

import java.awt.Dimension;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * This class adds a theme layer to the map and creates a legend for it
 * 
 */
public class GradSymbolBuilder extends ThematicBuilder {
	
	/** The log instance */
    private static Log log = LogFactory.getLog(GradSymbolBuilder.class);
    private int index = 0;
    
   /**
    * Holds one kept feature: its value (a magnitude when inflected), a rendition shared by every
    * feature of the same size and side, and its anchor point.
    */
   class SymbolicObject
   {
       public double value;
       public Rendition rendition;
       public DoublePoint geometry;
       
       public SymbolicObject(double v, Rendition r, DoublePoint p)
       {
           value    = v;
           rendition = r;
           geometry = p;
       }
   }

    /** The grad theme to build */
    private GradSymbol grad = null;
    
    public GradSymbolBuilder(MapWrapper map, GradSymbol g)
    {        
        super(map);
		this.grad = g;	
    }
    
	
    /** 
     * Adds the graduated symbol layer to the object model.
     */
    protected synchronized void setLayer() {
    	FeatureSet FS = null;
        try {
            // ID of the grad symbol layer in the MapJ tree
            String gradID = grad.getLayerID() +"";
            
            boolean b = false;
         
            // Create list with column name of the grad symbol to use the search method of Mapj
            Vector l = new Vector();
            l.addElement(grad.getThemeColumn());
            
            // Get a reference to the MapJ object
            MapJ m = mapWrapper.getMapJ();
            
            // Get the layers in the MapJ object
            Layers layers = m.getLayers();
            
            // Get the locale of the mapWrapper
            Locale loc = (Locale) mapWrapper.getAttribute("preferredLocale");
            // When the map has no preferred locale, it is built from the "locale.preferred"
            // setting split on underscores. "fr_CA" gives Locale("fr","CA",""), and missing parts
            // stay empty.
            if(loc == null)
            {
            	StringTokenizer st = new StringTokenizer(Tools.getString("locale.preferred"),"_");
            	String[] params = {"","",""};
            	for(int k = 0; k < params.length && st.hasMoreTokens(); k++)
            		params[k] = st.nextToken();
            	loc = new Locale (params[0],params[1],params[2]);
            }
            
            // Get the parent layer of the grad symbol 
            String parentId = grad.getParent().getLayerID() + "";
            FeatureLayer fl = (FeatureLayer)layers.get(parentId);
       
            // Have the parent return all its features
            FS =  fl.searchAll(l,new QueryParams(true,true,false,true,false,SearchType.mbr));
            
            Feature GS = null;
            
            FeatureFactory ff = m.getFeatureFactory();
            
            // The grad layer is an annotation layer. It holds one point feature per kept parent
            // feature rather than reading from the parent's table.
            AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper();
            LocalDataProviderRef dpRef = new LocalDataProviderRef(dph);
            
            // Get the workspace of the mapWrapper
            Workspace workspace = mapWrapper.getWorkspace();
            
            // Get the geosets contained in the workspace object
            Geoset geoset = workspace.getGeoset();
            
            // The grad layer goes just above the parent's block of theme layers. Walking up from
            // the parent (lower index), every layer the geoset knows as a ThemeLayer is skipped,
            // and the first other layer stops the walk. The insert index is one below that layer,
            // so the grad layer lands above the parent and all of its themes.
            for (int k = 0; k<layers.size(); k++){
            	if (layers.get(k).getName().equals(grad.getParent().getLayerID() + ""))
            	{  // If a layer is the parent layer, insert the grad layer above it and its theme layers
            		int index = k;
            		int p;
            		for (p = k-1; p >= 0; p--)
            		{
            			String name = layers.get(p).getName();
            			Object l0 = geoset.findLayerByID(name);    		
						if (l0 instanceof ThemeLayer)
							continue;
						else
							break;
            		}
            		index = p + 1;	
            		if (p == layers.size())
            			layers.addLayer(dpRef, new AnnotationTableDescHelper(gradID), gradID);
            		else
            			layers.insertLayer(dpRef, new AnnotationTableDescHelper(gradID), index, gradID);
            		break;
            	}
            }
            FeatureLayer fl2 = (FeatureLayer)layers.get(gradID);    
            
            /* Set Zoom Layer */
            if(grad.isZoomLayer())
            {
                // The zoom range limits are read in the unit named by the range itself.
                LinearUnit lu = UnitFactory.createLinearUnit(grad.getZoomRange().getUnit());
                fl2.setZoomLayer(true);
                fl2.setMaxZoom(new Distance(grad.getZoomRange().getMax(),lu));
                fl2.setMinZoom(new Distance(grad.getZoomRange().getMin(),lu));
            }
            // remove zoom layer at zoom thresholds
			else
			{
		        // With zoom limits off, the grad layer shows at every zoom, whatever range is set.
		        fl2.setZoomLayer(false);
			}
            
            // The layer's enabled state follows the grad symbol's visibility.
            fl2.setEnabled(grad.isVisible());
            
            // Get a renditions vector corresponding to the features of the parent layer
            Vector v = buildRenditions(FS);
            
            // class defined to sort the vector v according to the value field of the SymbolicObjects
            class VectorComparator implements Comparator
            {
                public VectorComparator(){}
                public boolean equals(Object a)
                {
                    return this == a;
                }
                
                public int compare(Object a, Object b)
                {
                    if (((SymbolicObject)a).value < ((SymbolicObject)b).value)
                       return -1;
                    else if (((SymbolicObject)a).value > ((SymbolicObject)b).value)
                       return 1;
                    else
                       return 0;
                }
            }
                
            // create a comparator and sort the vector
            VectorComparator comp = new VectorComparator();
            // Sorting is ascending by value, and equal values keep their relative order.
            Collections.sort(v, comp);
            	
            
            int j = 0;
            // for each symbolic object do
            for (int k = v.size()-1; k >= 0; k--)
            {
                // create a new attribute and a new primary key
                Attribute[] a = {new Attribute(j)};
                PrimaryKey p = new PrimaryKey(a);
                
                // Apply the rendition to the geometry
                Rendition rendA = ((SymbolicObject)v.elementAt(k)).rendition;
                Rendition r1 = rendA;
                
                // Create feature and add it to the feature layer
                GS = ff.createPoint(((SymbolicObject)v.elementAt(k)).geometry,r1,RenditionImpl.getDefaultRendition(),a, p);
                
                fl2.addFeature(GS);
                j++;
            }
            
            // The parent feature set is released only after every point has been copied into the
            // grad layer.
            FS.dispose();
            FS = null;

            // Create the legend           
            grad.buildLegend(loc);
            // The legend model is built first, because the image reads its elements and fonts from
            // it.
            grad.setCartoLegendObject(this.createLegendImage(grad.getThemeColumn()));        
            
            // Set the transparency of the grad symbols
            if (grad.getAlpha() >= 0) // If transparency need to be applied. -1 means no transparency.
            {
                // An alpha of 0 stays 0.0. Any positive alpha is scaled from 0-255, so 51 gives
                // 0.2 and 255 gives 1.0.
                float alphaValue = 0.0F;
                if (grad.getAlpha() > 0)
                	alphaValue = new Float(grad.getAlpha()) / 255.0F;
                // Translucency is applied through an override theme on the grad layer's theme
                // list, not by editing each feature's rendition.
                ThemeList tl = fl2.getThemeList();
                Rendition rr = new RenditionImpl();
                TranslucidityUtils.setGradSymbolAlphaValueTorendition(rr, alphaValue);
                OverrideTheme overrideTheme = new OverrideTheme(rr, "alphaoverride090915");
                overrideTheme.setEnabled(true);
                tl.add(overrideTheme);
            }
        }
        catch (Exception ex)
        {
            // Any failure ends the build with only a log entry. Steps already done, such as the
            // inserted layer or the features added so far, are kept.
            log.error("", ex);
            if (FS != null)
            {
                try
                {
                    FS.dispose();
                }
                catch (Exception e)
                {
                    log.error("", e);
                }
            }
        }
               
    }
    
    /** 
     * Builds the actual individual renditions based on the features of the featureset given as parameter.
     * 
     * @param FS FeatureSet of the parentLayer
     * @return a vector of symbolicObjects
     */
    private Vector buildRenditions(FeatureSet FS)
    {
    	// Create a vector
        Vector v = new Vector();
        
        // Create a flag to indicate that an inflection value has been met.
        boolean inflect = false;
        
        try
        {
            //Get information about the features of the featureset
            TableInfo ti = FS.getTableInfo();
            // Get the index of the column of interest
            int i = ti.getColumnIndex(grad.getThemeColumn());
            
            // Create a hashTable.
            Hashtable h = new Hashtable();
            
            Feature f = null;
            
            // While there's still features to be retrieve do
            while ((f = FS.getNextFeature()) != null)
            {           
                VisualDescription vd = null;
                //Get the value of the feature in the stated column
                double valeur = f.getAttribute(i).getDouble();

                //Change behavior if the value has been below inflection value or not.
                // If the value in the column is negative
                if (valeur < 0)
                {
                	// Set inflection flag to true
                    inflect = true;
                    
                    //if InflectVisualDescription is defined, reverse the sign of the valeur
                    if (grad.getInflectVisualDescription() != null)
                    {
                    	// Negative values are stored as their magnitude, so the same size scale
                    	// serves both sides. For example, -40 is sized like 40 but drawn with the
                    	// inflect description.
                    	valeur *= -1;
                    	vd = grad.getInflectVisualDescription();
                    } 
                    else
                    	vd = grad.getVisualDescription();
                }
                else
                {
                    // The flag is reset for every feature, so it describes only the current value.
                    inflect = false;
                    vd = grad.getVisualDescription();
                }
                
                // treatement about no values if needed
                if(valeur >= 0 && (!grad.getNoZero() || (valeur != 0.0 && !new Float(valeur).isNaN()) ))
                {
                	int size  = grad.getSize(valeur);

                	// Look up an already built rendition for this size in the hashtable
                	Rendition rendition2  = (Rendition)h.get(size+";" + inflect);

                	// If the rendition has not been created, create it and add it to the hashtable
                	if(rendition2 == null)
                	{
                		// Remember the current size of the symbol
                		int cursize = vd.getSymbol().getSize();
                		// set the size of the symbol in the rendition to the size needed 
                		// (not related to the value of the feature but to a standardise symbol's size)
                		vd.getSymbol().setSize(size);
                		// Get a rendition objet using the VisualDescriptionRenditionBuilder, using the VisualDescription of the GradSymbol
                		VisualDescriptionRenditionBuilder r = new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(),vd);

                		// Copy the built rendition
						rendition2 = r.getRendition().getCopy();
						//add it to the hastable
						h.put(size+";" + inflect, rendition2);
						
						//set the size of the symbol in the rendition with the original size.
						vd.getSymbol().setSize(cursize);
                	}

                	// Get the label point of the geometry, or the center of its bounds
                	DoublePoint pt = f.getGeometry().getLabelPoint(null);
                	// Geometries without a label point fall back to the centre of their bounds.
                	// The point is cloned so each SymbolicObject holds its own instance.
                	if (pt == null)
                		pt = f.getGeometry().getBounds().center();
                	// Add the symbolicObject to the vector
                	v.addElement(new SymbolicObject(valeur, rendition2,(DoublePoint)pt.clone()));
                }
            }
        }
        catch (Exception ex)
        {
   	       log.error("", ex);
        }
        // After a failure, the objects collected before it are still returned.
        return v;
        
    }
    
    private CartographicLegend createLegendImage(String columnName) throws Exception {
    	    	
    	String title = LegendUtils.getCartoLegendTitleForMapJ(getLegendName(grad, mapWrapper.getLocale(), mapWrapper.getWorkspace()), grad.getLegend());
    	CartographicLegend cl = new CartographicLegend(title, Geometry.TYPE_POINT);

		// The legend is at most 116 pixels wide and 2000 high.
		cl.setMaximumSize(new Dimension(116, 2000));

		// lets use the settings from the Legend object to transfer settings
		cl.setTitleFont(grad.getLegend().getTitleFont());
		cl.setLegendKeyFont(grad.getLegend().getRangesFont());
		
		// The legend elements must have at least 7 entries. Slots 4-6 must be non-null, and slots
		// 1-3 must also be non-null when an inflect description exists. Slot 0 never becomes a
		// row.
		LegendElement LE[] = grad.getLegend().getLegendElements();

        // get the names of the legend elements
        String[] rangeNames = new String[7];

        // use the override name when one is set
        for (int i=0; i<7; ++i) {
        	if (LE[i] != null) {
        		if (LE[i].getOverrideName() != null)
        			rangeNames[i] = LE[i].getOverrideName();
        		else
      				rangeNames[i] = (String)LE[i].getName();
			} else
        	    rangeNames[i] = null;
        }
        
        // Add renditions. Watch for ascending settings.       
        if (!grad.getLegend().getAscending()) {
            // Slots 4-6 are the non-negative ranges and slots 1-3 the inflected ones. Both sides
            // use the minimum symbol size next to zero (slots 3 and 4) and the maximum size at the
            // ends (slots 1 and 6). Descending order lists the largest positive range first.
            cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[6].getVisualDescription()).getRendition(), grad.getMaxLegendSymbolSize()),rangeNames[6]);
            cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[5].getVisualDescription()).getRendition(), grad.getMediumLegendSymbolSize()),rangeNames[5]);
            cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[4].getVisualDescription()).getRendition(), grad.getMinLegendSymbolSize()),rangeNames[4]);
            if (grad.getInflectVisualDescription() != null) {
                cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[3].getVisualDescription()).getRendition(), grad.getMinLegendSymbolSize()),rangeNames[3]);
                cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[2].getVisualDescription()).getRendition(), grad.getMediumLegendSymbolSize()),rangeNames[2]);
                cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[1].getVisualDescription()).getRendition(), grad.getMaxLegendSymbolSize()),rangeNames[1]);
            }
        } else { // ascending
            if (grad.getInflectVisualDescription() != null) {
                cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[1].getVisualDescription()).getRendition(), grad.getMaxLegendSymbolSize()), rangeNames[1]);
                cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[2].getVisualDescription()).getRendition(), grad.getMediumLegendSymbolSize()), rangeNames[2]);
                cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[3].getVisualDescription()).getRendition(), grad.getMinLegendSymbolSize()), rangeNames[3]);
            }
            cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[4].getVisualDescription()).getRendition(), grad.getMinLegendSymbolSize()), rangeNames[4]);
            cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[5].getVisualDescription()).getRendition(), grad.getMediumLegendSymbolSize()),rangeNames[5]);
            cl.addRow(reSize(new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), LE[6].getVisualDescription()).getRendition(), grad.getMaxLegendSymbolSize()),rangeNames[6]);
        }

		LegendUtils.fixLegendForHeadlessSupport(cl);
    	
    	return cl;
    }
/**
 * This changes the given rendition itself and returns it. The size is converted to pixels at the
 * workspace screen resolution.
 */
private Rendition reSize(Rendition r, int size) throws CloneNotSupportedException
{
	r.setValue(Rendition.FONT_SIZE, MapUtils.transformFontSizeToPixels(mapWrapper.getWorkspace().getScreenResolution(), size));
	return r;
}
/**
 * The parent's alias and the theme column alias take precedence over the raw layer name and column
 * name. The bundle pattern gets the parent name as {0} and the theme name as {1}.
 */
public static String getLegendName(ThemeLayer layer, Locale loc,	Workspace wSpace) {
    
    ResourceBundle props = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString", loc);
    
    String pLayerAlias = ToolConfig.getAlias(layer.getParent().getLayerID(), wSpace);
    String aliasThemeName = ToolConfig.getAlias(layer.getThemeColumn(), layer.getParent().getLayerID(), wSpace);

    String pLayerName = pLayerAlias != null ? pLayerAlias : layer.getParent().getName();
    String thName = aliasThemeName != null ? aliasThemeName: layer.getThemeColumn();
    
    MessageFormat mf = new MessageFormat(props.getString("legend.prefix.gradSymbol"));
    Object [] testArgs = {pLayerName, thName};
    return mf.format(testArgs);
}

}

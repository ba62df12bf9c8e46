/*
 * Wraps a source feature so that attributes, geometry, key, raster and label rendition pass
 * through unchanged. getRendition instead returns a copy of the default rendition in image symbol
 * mode, whose symbol URL encodes the chart settings and this feature's values. The URL joins the
 * PieChartTableDescHelper settings with valueList, one number per chart column read by name
 * through tableInfo, and brushStyleList; each list is joined with semicolons and URL-encoded.
 * Building it throws when the brush and column counts differ, when the lists are empty, or when
 * the query part reaches 1000 characters.
 */
package com.obbelio.map.dp.pie;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.MIRaster;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import java.awt.geom.AffineTransform;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class PieChartFeatureImpl implements Feature {

    /**
     * tableInfo must describe the wrapped feature's attributes, since chart values are located by
     * the column indexes it gives.
     */
    Feature feature;
    PieChartTableDescHelper tableDescHelper;
    TableInfo tableInfo;

    public PieChartFeatureImpl(Feature feature, TableInfo tableInfo, PieChartTableDescHelper tableDescHelper){
        this.feature = feature;
        this.tableDescHelper = tableDescHelper;
        this.tableInfo = tableInfo;

    }

    public Attribute getAttribute(int index) throws Exception {
        return feature.getAttribute(index);
    }

    public int getAttributeCount() {
        return feature.getAttributeCount();
    }

    public Geometry getGeometry() throws Exception {
        return feature.getGeometry();
    }

    public PrimaryKey getPrimaryKey() throws Exception {
        return feature.getPrimaryKey();
    }

    public MIRaster getRaster() throws Exception {
        return feature.getRaster();
    }
    private static final AffineTransform TRANSFORM_LEFT = new AffineTransform();
	private static final AffineTransform TRANSFORM_RIGHT = new AffineTransform() ;
	private static final AffineTransform TRANSFORM_BELOW = new AffineTransform(); 
    
    static{
		TRANSFORM_LEFT.rotate(Math.toRadians(90));
		TRANSFORM_BELOW.rotate(Math.toRadians(180));
		TRANSFORM_RIGHT.rotate(Math.toRadians(-90));
    }

    /**
     * The URL is built first, so a bad configuration throws before any rendition exists; the
     * default rendition is copied before setValue so the shared default stays as it was.
     */
    public Rendition getRendition() throws Exception {
		URL hrefURL = createURLFromTableDescHelper();
		Rendition pr = RenditionImpl.getDefaultRendition().getCopy();
		pr.setValue(Rendition.SYMBOL_MODE,Rendition.SymbolMode.IMAGE);
		pr.setValue(Rendition.SYMBOL_URL, hrefURL.toString());

		return pr;
    }

    public Rendition getLabelRendition() throws Exception {
        return feature.getLabelRendition();
    }

    URL createURLFromTableDescHelper() throws Exception {
        // The query string is appended straight after this base URL. Booleans print as true or
        // false and each text setting is URL-encoded as UTF-8; only borderPenStyle is left out
        // when null.
        URL checkURL = new URL("koremlocal:///");  
        StringBuffer sb = new StringBuffer(256);
		sb.append("?type=pie");
		sb.append("&half=");
		sb.append(tableDescHelper.getHalf());
		sb.append("&angle=");
		sb.append(tableDescHelper.getAngle());
		sb.append("&counter=");
		sb.append(tableDescHelper.isCounter());
		sb.append("&fixed=");
		sb.append(tableDescHelper.isFixed());
		sb.append("&chartSize=");
		sb.append(tableDescHelper.getChartSize());
		sb.append("&chartSizeUnit=");
		sb.append(URLEncoder.encode(tableDescHelper.getChartSizeUnit(), "utf-8"));
		sb.append("&atValue=");
		sb.append(tableDescHelper.getAtValue());
		sb.append("&varySizeBy=");
		sb.append(URLEncoder.encode(tableDescHelper.getVarySizeBy(), "utf-8"));
		if (tableDescHelper.getBorderPenStyle() != null){
			sb.append("&borderPenStyle=");
			sb.append(URLEncoder.encode(tableDescHelper.getBorderPenStyle(), "utf-8"));
		}
		sb.append("&position=");
		sb.append(URLEncoder.encode(tableDescHelper.getPosition(), "utf-8"));
		
		// Lists are joined with semicolons and then encoded, so values 12.0 and 3.5 become
		// valueList=12.0%3B3.5.
		sb.append("&valueList=" + URLEncoder.encode(getValueList(), "utf-8"));
		sb.append("&brushStyleList=" + URLEncoder.encode(getBrushList(),"utf-8"));
        
        // Only the query part is measured; at 1000 characters or more a RuntimeException with no
        // message is thrown.
        assertTrue(sb.length() < 1000);
        return new URL(checkURL + sb.toString());
    }

	String getValueList() throws Exception{
		// Brushes and columns pair up by position, so their counts must match; this check runs
		// before the empty-list check below.
		if (tableDescHelper.getBrushStyleList().size() != tableDescHelper.getColumnList().size())
			throw new IllegalStateException("the number of brush define do not equal the number of column specified");
			
		List list = tableDescHelper.getColumnList();
		Iterator it = list.iterator();
		StringBuffer sb = new StringBuffer(100);
		if (it.hasNext()){
			// Values print through Double.toString, so an attribute of 12 appears as 12.0.
			double value = getValue((String)it.next());  
			sb.append(value);
			while(it.hasNext()){
				sb.append(';');
				double value1 = getValue((String)it.next());  
				sb.append(value1);
			}			
			return sb.toString();
		} else {
			throw new IllegalStateException("no columns define for bar chart");
		}		
	}
	
	double getValue(String column) throws Exception{
		// Looks the column up by name in the table info and reads that attribute as a double; the
		// lookup finds it because prepareQuery added every chart column to the fetched columns.
		int index = tableInfo.getColumnIndex(column);
		Attribute att = feature.getAttribute(index);
		return att.getDouble();
	}
	
	String getBrushList() throws Exception{
		List list = tableDescHelper.getBrushStyleList();
		Iterator it = list.iterator();
		StringBuffer sb = new StringBuffer(100);
		if (it.hasNext()){
			Object value = it.next();  
			// Brush entries print through String.valueOf, so their toString form is what the URL
			// carries.
			sb.append(value);
			while(it.hasNext()){
				sb.append(';');
				Object value1 = it.next();  
				sb.append(value1);
			}			
			return sb.toString();
		} else {
			throw new IllegalStateException("no brushs define for bar chart");
		}		
	}

    /**
     * Throws an unchecked exception with no message when cond is false.
     */
    private void assertTrue(boolean cond){
    	if (!cond)throw new RuntimeException();	
    }
}

package com.obbelio.map.graphics;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoubleRect;

import java.awt.Toolkit;

/**
 * This abstract class contains all the common methods. <p>
 * It is intended that this layer a user has to modify minimum methods to use this class.<p>
 */
public abstract class AbstractCreateChartCommand 
    implements CreateChartCommand
{
    /**
     * The current mapJ object
     */
    MapJ mapJ = null;
    /**
     * Built from getWidthUnit() in createMapJ and set as the MapJ distance units.
     */
    LinearUnit linearUnit = null;
    
    
    
    
    /**
     * Creates the empty MapJ
     * @return the new MapJ
     * @throws Exception
     */
    public MapJ createMapJ()
        throws Exception
    {
        // Each call replaces the MapJ held by this command. createLayer adds to whichever MapJ is
        // current, so createMapJ must run first.
        this.mapJ = new MapJ();

        // Set the default CoordSys for the MapJ  
		mapJ.setNumericCoordSys( getCoordSys() );
  
		// Set the default DisplayCoordSys for the MapJ	
		mapJ.setDisplayCoordSys( getCoordSys() );
		
		// Set the distanceUnits
		this.linearUnit = UnitFactory.createLinearUnit(getWidthUnit());
		mapJ.setDistanceUnits(linearUnit);
		
		// Set the bounds
		double h = getMaxHeight();
		double w = getWidth() ;		
		// Map bounds run from the origin to width by max height, in the width unit.
		DoubleRect bounds = new DoubleRect(0, 0, w, h);		
		mapJ.setBounds(bounds );
		
		// Set the DeviceBounds 
		DoubleRect db = new DoubleRect(0, 0, toPixel(w), toPixel(h));
		mapJ.setDeviceBounds(db);
        
        return this.mapJ;
	}
	
    /**
     * Converts a length given in getWidthUnit() into points. For example, with an inch width unit,
     * 2 becomes 144.
     */
    public double toPixel(double number) throws Exception {
        
        LinearUnit unit = UnitFactory.createLinearUnit(getWidthUnit());
        Toolkit.getDefaultToolkit();
		return LinearUnit.point.convert(number, unit) ;
    }

    
    
    /**
     * creates an empty layer
     * @return the new layer
     * @throws Exception
     */
    public FeatureLayer createLayer() throws Exception{
        
        
        DataProviderHelper dataProviderHelper = new AnnotationDataProviderHelper();
        // Layer names come from a per-instance counter, so layers on one command get distinct
        // names "0", "1", "2" and so on.
        String name = counter++ + "";
        
        TableDescHelper tableDesc =  new  AnnotationTableDescHelper(name);
	    DataProviderRef dataProviderRef = new LocalDataProviderRef(dataProviderHelper);
        return (FeatureLayer) mapJ.
		    getLayers().addLayer(dataProviderRef, tableDesc, name);
    }    
    
    

    
    abstract CoordSys getCoordSys() throws Exception;
    abstract double getMaxHeight();
    abstract double getWidth();
    abstract String getWidthUnit();
    
    
    int counter = 0;
    
}

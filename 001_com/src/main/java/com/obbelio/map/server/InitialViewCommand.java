/*
 * Sets up the first view of a map from HTTP request parameters. A caller passes in the request and
 * the map wrapper through the setters, then calls execute, which refuses to run until both are
 * set. execute applies, in order, the device size, the numeric coordinate system, the visible
 * extent (a bounding box or a center and zoom) and, on request, a labelled symbol annotation at
 * the resulting center.
 */
package com.obbelio.map.server;

import com.obbelio.map.tools.annotation.AnnotationUtil;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.servlets.Command;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitialViewCommand implements Command , ServerProtocolString
{

    private static final Log log = LogFactory.getLog(InitialViewCommand.class);
    
		private static String DEFAULT_SYMBOL_STRING = "Symbol (58,255,12,\"MapInfo Cartographic\",256,0)";
	
	private static LinearUnit DEFAULT_LINEAR_UNIT = LinearUnit.kilometer;
	/**
	 * Default zoom width, given in DEFAULT_LINEAR_UNIT (20 kilometres). It is passed through the
	 * current distance unit's convert when no zoom parameter is sent.
	 */
	private static double DEFAULT_ZOOM = 20d;
    private HttpServletRequest request          = null;
    private MapWrapper         mapWrapper = null;


    public boolean isReadyToCallExecute()
    {
        if(mapWrapper == null || request == null ) return false;    
        
        return true;
    }


    public void reset()
    {
    }


    public void execute() throws Exception
    {
        if(isReadyToCallExecute() == false ) throw new Exception("Command not ready");	
		// Start from the display coordinate system, so a request without a projection parameter
		// reads its coordinates in that system.
		mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
        //DeviceBounds
        if(request.getParameter("width") != null && request.getParameter("height") != null ){
            setDeviceBounds();
        }
        
        //Projection
        if(request.getParameter("projection") !=null && request.getParameter("projection").equals("longlat")){
			mapWrapper.getMapJ().setNumericCoordSys(CoordSys.longLatDatumless);
        } else if(request.getParameter("projection") !=null && !request.getParameter("projection").equals("")){
			// Try the MapBasic syntax first, then the coordinate system factory
			try {
				// Text that is not MapBasic syntax makes this call throw, and the text is then
				// handed to CoordSysFactory. If that fails too, execute throws.
				mapWrapper.getMapJ().setNumericCoordSys(CoordSys.createFromMapBasic(request.getParameter("projection")));
			} catch (Exception ex) {
	            mapWrapper.getMapJ().setNumericCoordSys(CoordSysFactory.createCoordSys(request.getParameter("projection")));
			}
        }
        
        //SetBounds
        if(request.getParameter("xmin") != null) {
            // xmin takes precedence: when it is present, centerX and zoom are ignored. All four
            // bounds parameters must be present and numeric, or parseDouble throws.
            setBBOX();
        } else if(request.getParameter("centerX") != null ) {
            setZoomAndCenter();
        }
        if(request.getParameter("showcenter") != null) {
            showPoint(request.getParameter("label"));
        }
        
    }

   
    private void setDeviceBounds() throws Exception {
        // width and height must be integer text. A parse failure throws before the workspace
        // properties below are written.
        mapWrapper.getMapJ().setDeviceBounds(
            new DoubleRect(0d , 0d ,Integer.parseInt(request.getParameter("width")) , Integer.parseInt(request.getParameter("height")) )
        );

//	Map size is stored in the workspace
        mapWrapper.getWorkspace().setProperty("map.width",request.getParameter("width"));
        mapWrapper.getWorkspace().setProperty("map.height",request.getParameter("height"));
    }
    private void setZoomAndCenter() throws Exception {
            // The requested linearunit replaces the map's distance unit only while this method
            // runs, so zoom values, the default included, are read in that unit. The finally block
            // restores the old unit even when setZoomAndCenter throws.
            LinearUnit oldUnit = mapWrapper.getMapJ().getDistanceUnits();
            if(request.getParameter("linearunit")!=null){
                mapWrapper.getMapJ().setDistanceUnits(
                    UnitFactory.createLinearUnit(request.getParameter("linearunit"))
                );
            }
            DoublePoint center = new DoublePoint(Double.parseDouble(request.getParameter("centerX")) , Double.parseDouble(request.getParameter("centerY")));
            
            double zoom = mapWrapper.getMapJ().getDistanceUnits().convert(DEFAULT_ZOOM , DEFAULT_LINEAR_UNIT);
            if(request.getParameter("zoom") != null){
                zoom = Double.parseDouble(request.getParameter("zoom"));
            }
            
            try{
                mapWrapper.getMapJ().setZoomAndCenter(zoom,center);
            }finally{
                mapWrapper.getMapJ().setDistanceUnits(oldUnit);
            }
    }
    
    private void setBBOX() throws Exception {
        mapWrapper.getMapJ().setBounds(new DoubleRect( 
            Double.parseDouble(request.getParameter("xmin")) ,
            Double.parseDouble(request.getParameter("ymin")) ,
            Double.parseDouble(request.getParameter("xmax")) ,
            Double.parseDouble(request.getParameter("ymax"))  )
        );
    }
    
    private void showPoint(String label) throws Exception{
        // The annotation goes at the map center as it stands after bounds or zoom were applied,
        // since execute calls this last.
        DoublePoint point = mapWrapper.getMapJ().getCenter();
        if(label == null) label = "";
        
			String renditionString = DEFAULT_SYMBOL_STRING;
			// Symbol choice: the workspace's initialview.symbol wins, then annotationTool.symbol,
			// then a fixed default symbol string.
			if(mapWrapper.getWorkspace().getProperty("annotationTool.symbol") != null)
				renditionString = mapWrapper.getWorkspace().getProperty("annotationTool.symbol");			
			else
				renditionString = "Symbol (35,16711680,12)";
			// A symbol defined for this tool takes precedence
			if(mapWrapper.getWorkspace().getProperty("initialview.symbol") != null)
				renditionString = mapWrapper.getWorkspace().getProperty("initialview.symbol");


        
        Rendition featureRendition = RenditionUtil.createRendition(
            renditionString ,
            mapWrapper.getWorkspace().getScreenResolution()
        );
        

        
        // The center is passed through a transform from the numeric coordinate system to datumless
        // longitude/latitude before it is used as the annotation position.
        new CoordTransform(mapWrapper.getMapJ().getNumericCoordSys() , CoordSys.longLatDatumless ).forward(point);
        
        AnnotationUtil.addAnnotation(mapWrapper , point.x , point.y ,featureRendition , label , null);
    }

    public void setRequest(HttpServletRequest request)
    {
        this.request = request;
    }

    public void setMapWrapper(MapWrapper mapWrapper)
    {
        this.mapWrapper = mapWrapper;
    }

    public static void main(String[] haha)
    {
        try {			
            System.out.println(LinearUnit.kilometer.convert(2d, LinearUnit.mile));
        }catch (Exception ex) {
            log.error(ex);
        }finally{
            System.exit(0);
        }
    }      

      
    
}

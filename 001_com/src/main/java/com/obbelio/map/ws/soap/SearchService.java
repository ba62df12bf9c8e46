package com.obbelio.map.ws.soap;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.SearchFacade;
import com.obbelio.map.ws.search.MapSearcher;
import com.obbelio.map.ws.search.SearchConfig;
import com.obbelio.map.ws.search.SearchResult;
import com.obbelio.map.ws.util.FeatureSetUtils;
import com.obbelio.map.ws.util.GeometryDependentHelper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.rpc.server.ServletEndpointContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Facade of all user search based service for the map
 * 
 */
public class SearchService implements ServiceLifecycle, Remote {

	private static final Log log = LogFactory.getLog(SearchService.class);
	ServletEndpointContext endpointContext;

	public void destroy() {
		
	}
 
	public void init(Object context) throws ServiceException {
	    endpointContext = (ServletEndpointContext)context; 
		
	}
	/**
	 * Search at point with the default geometry type on the standard search 
	 * @param mapInstanceKey the map session ID
	 * @param mouseX x position of the map
	 * @param mouseY y position of the map
	 * @return search result object
	 * @throws RemoteException
	 */
	public SearchResult searchAtPoint(String mapInstanceKey, int mouseX, int mouseY)
				throws RemoteException {
		return searchAtPoint(mapInstanceKey, mouseX, mouseY, 0);
	}
	
	/**
	 * Method searchAtPoint
	 * @param mapInstanceKey the map session ID
	 * @param mouseX x position of the map
	 * @param mouseY y position of the map
	 * @param geometry geometry type used for the search
	 * @return search result object
	 * @throws RemoteException
	 */
	public SearchResult searchAtPoint(String mapInstanceKey, int mouseX, int mouseY, int geometry)
			   throws RemoteException {

		log.debug("WebServices, SearchService.searchAtPoint: "+ mapInstanceKey +", "+mouseX+", "+mouseY);

		try {
			// Apply the requested geometry type to the searcher
			MapSearcher searcher = new MapSearcher(mapInstanceKey);
			GeometryDependentHelper.instance().setGeometryType(searcher, geometry);
            return searcher.searchAtPoint(mouseX, mouseY);
			
		} catch (Exception ex) {
			String msg = "Unable to search map [" + mapInstanceKey + "] at point ["+mouseX+","+mouseY+"]";
			log.error(msg,ex);
			throw new RemoteException("", ex);
		}
	}
	
	/**
	 * Method searchAtPoint, no longer supported
	 * @param mapInstanceKey the map session ID
	 * @param mouseX x position of the map
	 * @param mouseY y position of the map
	 * @param config object to configure the search
	 * @return search result object
	 * @throws RemoteException
	 */
	public SearchResult searchAtPoint(String mapInstanceKey, int mouseX, int mouseY, SearchConfig config) throws RemoteException {
	    
		throw new RuntimeException("Not supported anymore");

	}

	/**
	 * Method searchAtPoint with use of a SearchConfig object, no longer supported
	 * @param mapInstanceKey the map session ID
	 * @param mouseX x position of the map
	 * @param mouseY y position of the map
	 * @param config object to configure the search
	 * @param geometry geometry type used for the search
	 * @return search result object
	 * @throws RemoteException
	 */
	public SearchResult searchAtPoint(String mapInstanceKey, int mouseX, int mouseY, SearchConfig config, int geometry) throws RemoteException {
		    
		throw new RuntimeException("Not supported anymore");

	}
	
	/**
	 * Method searchWithinRegion
	 * @param mapInstanceKey the map session ID
	 * @param points points of the polygon to be used with the search 
	 * @param layerIDs the layer IDs to use with the search
	 * @param columns the columns to use with the search
	 * @param includeGeometry if the geometry have to be include in the returned XML
	 * @param maxResult the maximum number of results
	 * @return the result from the search as XML
	 * @throws RemoteException
	 */
	public String searchWithinRegion(String mapInstanceKey, double[] points, String[] layerIDs, String[] columns, boolean includeGeometry,int maxResult)throws RemoteException {

		try {
			return SearchFacade.get().searchWithinRegion(
					mapInstanceKey,
					points,
					layerIDs,
					columns,
					includeGeometry,
					maxResult);
		} 
		catch(Exception e){
			throw new RemoteException(e.getMessage(),e);
		}

	}

	/**
	 * Method searchAtPoint in a specific layer
	 * @param mapInstanceKey the map session ID
	 * @param layerID the layer ID to do the search from
	 * @param columns the columns to return with the result
	 * @param x position in the map in x
	 * @param y position in the map in y
	 * @param geometry if the geometry should be included in the returned XML
	 * @return the result from the search as an XML mifeatureSet
	 * @throws RemoteException
	 */
	public String searchAtPoint(String mapInstanceKey, String layerID, String[] columns, double x, double y, boolean geometry)
	throws RemoteException {
		log.debug("WebServices, SearchService.searchAtPoint: "+ mapInstanceKey +", "+layerID+", "+columns+", "+x+", "+y+", "+geometry);

		return searchAtPoint( mapInstanceKey,layerID,columns,x,y, geometry, null);
	}

	/**
	 * Method searchAtPoint in a specific layer
	 * @param mapInstanceKey the map session ID
	 * @param layerID the layer ID to do the search from
	 * @param columns the columns to return with the result
	 * @param x position in the map in x
	 * @param y position in the map in y
	 * @param pointSRS Use a special coordinate system for the point
	 * @param geometry if the geometry should be included in the returned XML
	 * @return the result from the search as an XML mifeatureSet
	 * @throws RemoteException
	 */
	public String searchAtPoint(String mapInstanceKey, String layerID, String[] columns, double x, double y, boolean geometry, String pointSRS)
			throws RemoteException {
		log.debug("WebServices, SearchService.searchAtPoint: "+ mapInstanceKey +", "+layerID+", "+columns+", "+x+", "+y+", "+pointSRS+", "+geometry);

		String fsXML = "<MIFeatureSet/>";
	    CoordSys numCoordSys = null;
		try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            FeatureSet fs;
            synchronized(mapWrapper){
            try {
            if (pointSRS!=null){
                    numCoordSys = mapWrapper.getMapJ().getNumericCoordSys();
                    CoordSys pointCoordSys = CoordSysFactory.createCoordSys(pointSRS);
                    log.debug("CoordSys for query: "+ pointCoordSys.toMapBasicString() +" "+ pointCoordSys.getSrsName());

                    mapWrapper.getMapJ().setNumericCoordSys(pointCoordSys);
            }

			MapJ mapJ = mapWrapper.getMapJ();
			LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
			if (li==null){
				throw new RemoteException("Layer not found in geoset: "+layerID);
			}
			log.debug("Layer id: "+ li.getLayerID());

			Layers layers = mapJ.getLayers();
			FeatureLayer layer = (FeatureLayer)layers.get(li.getLayerID()+"");

			DoublePoint dp = new DoublePoint(x, y);
			QueryParams qp = new QueryParams(SearchType.SEARCH_AT_POINT,geometry,false,false,false,false);

            List columnList = new ArrayList();
			if (columns==null){
				TableInfo ti= layer.getTableInfo();
				int nbCols = ti.getColumnCount();
				for (int i=0;i<nbCols;i++){
					columnList.add(ti.getColumnName(i));
				}
			}
			else{
				for (int i=0;i<columns.length;i++){
					columnList.add(columns[i]);
				}
			}
			fs = layer.searchAtPoint(columnList,dp,qp);
            } finally {
			if (numCoordSys != null) {
				mapWrapper.getMapJ().setNumericCoordSys(numCoordSys);
			}
            }
            }
            try {
            fsXML = FeatureSetUtils.createFeatureSetXML(fs,fs.getTableInfo());
            } finally {
                fs.dispose();
            }

		}
		catch(Exception e){
			log.error("Unable to search at point: "+x+", "+y+" in layer: "+layerID , e);
			throw new RemoteException("Unable to search at point: ", e);
		}

		return fsXML;
	}

	
}

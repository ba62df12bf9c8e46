/*
 * Abstract Struts action for hotlink searches. Its execute method stores the subclass's
 * searchElement list in the "elements" request attribute, using an empty list if the search
 * throws, and returns the subclass's forward. The helpers check layer visibility and zoom range,
 * falling back to the theme layers just below a table layer.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class SearchFeatureAction extends Action implements HotLinkString{

	private static final Log log = LogFactory.getLog(SearchFeatureAction.class);
	
	protected SearchHotlinkDefinitionCommand shc = new SearchHotlinkDefinitionCommand();

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		
		List elements = new LinkedList();
		try{
			elements = searchElement(request);
		}catch(Exception e){
			log.error("", e);
			elements = new LinkedList();
		}
		
		// The attribute is set even after a failure, so any reader of "elements" gets a list
		// rather than null.
		request.setAttribute("elements", elements);
		
		return getActionForward(mapping);
	}
	
	/**
	 * Builds a new list with the column first and the original entries after it. For example,
	 * ("ID", [A, B]) gives [ID, A, B], and the input list is left unchanged.
	 */
	protected List addColumnToList(List columns, String column){
		
		List newList = new LinkedList();
		
		newList.add(column);
		
		Iterator it = columns.iterator();
		while(it.hasNext()){
			newList.add(it.next());
		}
		
		return newList;
	}
	/**
	 * 
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public abstract List searchElement(HttpServletRequest request)throws Exception;
	
	/**
	 * 
	 * @param mapping
	 * @return
	 */
	public abstract ActionForward getActionForward(ActionMapping mapping);
	
	/**
	 * 
	 * @param mapWrapper
	 * @param li
	 * @return
	 * @throws Exception
	 */
	private boolean isLayerVisible(MapWrapper mapWrapper, LayerInterface li)throws Exception{
		
		if(!li.isVisible())
			return false;
		
		if (li.isVisible() && !li.isZoomLayer())
			return true;
		
		ZoomRange zoomRange = li.getZoomRange();
		// Switches the map's distance units to the range's unit so that getZoom is compared in the
		// same unit as min and max. The caller restores the previous unit afterwards.
		mapWrapper.getMapJ().setDistanceUnits(UnitFactory.createLinearUnit(zoomRange.getUnit()));
		
		double zoom =mapWrapper.getMapJ().getZoom();
		if (zoomRange.getMin() <= zoom && zoomRange.getMax() >= zoom)
			return true;
		
		return false;
	}
	
	/**
	 * 
	 * @param mapWrapper
	 * @param base
	 * @return
	 */
	protected boolean isLayerVisibleToUser(MapWrapper mapWrapper, LayerInterface base){
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		LinearUnit lu = mapWrapper.getMapJ().getDistanceUnits();
		
		try {
			
			if (isLayerVisible(mapWrapper, base))
				return true;
				
			int index = geoset.getIndex(base);
			int nThemes = geoset.getThematicsNumber((TableLayer) base);
				// Theme layers sit just below the base layer. For example, with index 10 and 2
				// themes, the loop checks positions 9 and 8.
				for (int i=index-1; i>=index-nThemes; i--) {
					ThemeLayer theme = (ThemeLayer) geoset.layerAt(i); 
					if (isLayerVisible(mapWrapper, theme))
						return true;
				}
			return false; 
		} catch (Exception e) {
			log.error("", e);
			// Any failure, such as a base layer that is not a TableLayer, makes the layer count as
			// visible.
			return true;
		}
		finally { 
			
			// Restores the units saved before the checks, because isLayerVisible changes them on
			// the shared MapJ.
			mapWrapper.getMapJ().setDistanceUnits(lu);
		}
		
	}
}

/*
 * Prepares the compass-and-scale editor page: it reads the dataset zoom of the workspace, keeps
 * the configured zoom references that suit it, and puts them, their minimum and maximum zooms
 * converted to kilometres, the stored zoom_ref, the zoom unit and the base layer type into request
 * attributes before forwarding to "default".
 */
package com.obbelio.map.tools.nav;

import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.ConfigUtils;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CompassAndScaleMapToolCustomiserInit extends Action {
	public ActionForward execute(
			ActionMapping mapping, 
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response) throws Exception {
		String encodedWorkspaceKey = request.getParameter("workspaceKey");
		String workspaceKey = StringUtil.decode(encodedWorkspaceKey);
		Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));

		// On recupere les valeurs du ZOOM_UNIT et ZOOM utilisees dans le jeu de donnees
		//
		String unit = workspace.getGeoset().getZoom().getUnit();
		float zoom = workspace.getGeoset().getZoom().getZoom();
		// On converti le zoom dans une unite 's. 1000 kms' par ex.
		//
		double zoomInKm = UnitFactory.createLinearUnit(unit).convert(zoom, LinearUnit.kilometer);
		// On recupère les ZOOM_REF associes aux multiples scales possibles
		//
		String[] zoomRefList = ConfigUtils.getZoomRefList();
		// These three lists stay index-aligned: entry k of minsRef and maxsRef holds the bounds of
		// entry k of appropriateZoomRefs, which is how the page receives them.
		List<String> appropriateZoomRefs = new ArrayList<String>();
		List<Double> minsRef = new ArrayList<Double>();
		List<Double> maxsRef = new ArrayList<Double>();
		
		
		// On force l'ajout de la premiere 'zoomRef' 
		//
		appropriateZoomRefs.add(zoomRefList[0]);

		// The first reference is always kept, so zoomRefList must hold at least one entry or the
		// [0] access throws; its bounds are converted from the dataset unit to kilometres just
		// like the others.
		float maxZoom;
			double minKm = UnitFactory.createLinearUnit(unit).convert(
					ConfigUtils.getZoomRefMinZoom(zoomRefList[0]), LinearUnit.kilometer);
			minsRef.add(Double.valueOf(minKm));

			
			double maxKm = UnitFactory.createLinearUnit(unit).convert(
					ConfigUtils.getZoomRefMaxZoom(zoomRefList[0]), LinearUnit.kilometer);
			maxsRef.add(Double.valueOf(maxKm));
			
		
		
		for (int i = 1; i < zoomRefList.length; i++) {
			// On ne retient que les 'zoomRef' dont les scales sont appropriees pour cette donnee
			//
			maxZoom = ConfigUtils.getZoomRefMaxZoom(zoomRefList[i]);
			// The configured max zoom is compared, as returned, with zoomInKm; for a dataset zoom
			// of 100 miles (about 160.9 km), a reference with max 500 is kept and one with max 150
			// is dropped.
			if (maxZoom > zoomInKm) {
				appropriateZoomRefs.add(zoomRefList[i]);
				
				minKm = UnitFactory.createLinearUnit(unit).convert(
						ConfigUtils.getZoomRefMinZoom(zoomRefList[i]), LinearUnit.kilometer);
				minsRef.add(Double.valueOf(minKm));

				maxKm = UnitFactory.createLinearUnit(unit).convert(
						ConfigUtils.getZoomRefMaxZoom(zoomRefList[i]), LinearUnit.kilometer);
				maxsRef.add(Double.valueOf(maxKm));
			}
		}

		
		// Null when zoom_ref has never been stored in this workspace.
		String zoomRef = workspace.getProperty("zoom_ref");
		request.setAttribute("zoomRefList", appropriateZoomRefs);
		request.setAttribute("zoomRef", zoomRef);
		request.setAttribute("minsRef", minsRef);
		request.setAttribute("maxsRef", maxsRef);
		request.setAttribute("unitRef", unit);
		request.setAttribute("baseMapLayerType", workspace.getProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE, ""));

		return mapping.findForward("default");
	}
}

package com.obbelio.map.eval.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.mapj.FeatureLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Evaluation du nombre d'objets et du nombre de noeuds présents sur l'écran d'entrée.
 */
public class EvalNbrObjectInitialView implements Evaluate{
	/**
	 * Totals cover all shown layers, read at the map's current view.
	 */
	private static Log log = LogFactory.getLog(EvalNbrObjectInitialView.class);
	
	/**
	 * Évaluer un workspace pour fins de conversion. Cette méthode ne retourne rien, mais le workspace évalué
	 * aura un nouveau fichier dans son répertoire lui-même contenant les informations que cette méthode a colligé
	 * La méthode getResume() va chercher ces informations pour construire une classe Resume 
	 * 
	 * @param wks Workspace à évaluer
	 */
	public void evaluate(Workspace wks) {
		Properties properties = null;
		FeatureLayer layer = null;
		FeatureSet ftSet = null;
		Feature ft = null;	
		MapWrapper mw = null;
		int nbrObjets = 0;
		int nbrNodes = 0;
		int intNbr = 0;
		OutputStream os = null;
		Geoset allLayerInterface = null;
		Geometry geom = null;
		VectorGeometry vcGeometry  = null;
		PointList pntList = null;
		allLayerInterface = wks.getGeoset();
		properties = new EvalUtil().getPropertiesFile(wks.getKey());
		try {
			mw = new MapWrapper(wks.getKey());

			for (int i = 0; i < allLayerInterface.size(); i++) {
				layer =  (FeatureLayer) mw.getMapJ().getLayers().get("" + allLayerInterface.layerAt(i).getLayerID());

				// Layers that are missing from the MapJ, raster or disabled add nothing.
				if (layer != null && !layer.getTableInfo().hasRaster() && layer.isEnabled()) {
					
					// A zoom layer is skipped when the current zoom is above its max or below its
					// min, since it is not drawn.
					if(layer.isZoomLayer() && (layer.getMaxZoom().getScalarValue() < mw.getMapJ().getZoom() 
							|| layer.getMinZoom().getScalarValue() > mw.getMapJ().getZoom())){
						continue;
					}
					
					// The coordinate system is set first so that getBounds() matches the layer's
					// coordinates for the search.
					mw.getMapJ().setNumericCoordSys(layer.getTableInfo().getCoordSys());
					try {
						ftSet = layer.searchWithinRectangle(null, mw.getMapJ().getBounds(), new QueryParams(true, false, false, false, false, SearchType.mbr));
						while ((ft = ftSet.getNextFeature()) != null) {
							// Every feature counts as an object, even one without geometry.
							nbrObjets = nbrObjets + 1;
							geom = ft.getGeometry();
							if(geom == null){
								continue;
							}
							
							// type 1 : point
							if (geom.getType() == Geometry.TYPE_POINT) {
								nbrNodes = nbrNodes + 1;
							} else {
								vcGeometry = (VectorGeometry) geom;
								// IMPORTANT : Les Pointlist dans le cas de
								// geometrie de type Region contienne redondance.
								// (c.f. :JDoc)
								for (int x = 0; x < vcGeometry.getPointListCount(); x++) {
									pntList = vcGeometry.getNextPointList();
									// Each point list adds one less than its point count, because
									// the closing point repeats the first. A square ring of 5
									// points adds 4 nodes.
									intNbr = pntList.getPointCount() - 1;
									nbrNodes = nbrNodes + intNbr;
								}
							}
						}
					} finally{
						// The set is disposed even if reading features fails. The outer catch then
						// logs it, and the totals are not stored.
						ftSet.dispose();	
					}
					
					
						
				}
			}
			properties.put("EvalNbrObjectInitialView.NbrNodes", "" + nbrNodes);
			properties.put("EvalNbrObjectInitialView.NbrObject", "" + nbrObjets);
			
			os = new FileOutputStream(wks.getPath() + File.separator + "workspace.evaluator.properties");
			properties.store(os, "WorkspaceEvaluatorProperties workspace=" + StringUtil.decode(wks.getKey()));
		} catch (Exception e) {
			log.error("",e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	
	public Resume getResume(Properties properties){
		try {
			return new ResumeEvalNbrObjectInitialView(properties);
		} catch (Exception e) {
			return null;
		}
	}
}

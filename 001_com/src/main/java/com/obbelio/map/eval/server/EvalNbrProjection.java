package com.obbelio.map.eval.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Évaluation du nombre de projections cartographiques distinctes utilisées
 * par les couches du workspace.
 */
public class EvalNbrProjection implements Evaluate {
	/**
	 * Counts distinct coordinate systems among table layers and stores each layer's projection
	 * under its ID.
	 */
	private static Log log = LogFactory.getLog(EvalNbrProjection.class);
	/**
	 * Évaluer un workspace pour fins de convertion. Cette méthode ne retourne rien, mais le workspace évalué
	 * aura un nouveau fichier dans son répertoire lui-même contenant les informations que cette méthode a colligé
	 * La methode getResume() va chercher ces informations pour construire une classe Resume  
	 * @param wks Workspace à évaluer
	 */
	public void evaluate(Workspace wks) throws Exception {
		Properties properties = null;
		TABTableDescHelper tabTDHelper = null;
		TABDataProviderHelper tabDPHelper = null;
		LocalDataProviderRef locDPRef = null;
		Geoset allLayerInterface = null;
		Vector vector = new Vector(4, 1);
		String stTABName = null;
		FeatureLayer layer = null;
		TableInfo ti = null;
		CoordSys cs = null;
		String type = null;
		int longLatDatumless = 0;
		int longLatNAD27 = 0;
		int longLatNAD83 = 0;
		int longLatWGS84 = 0;
		OutputStream os = null;
		String listeTabName = "";
		String tabID = "";
		String listeTabID = "";
		MapJ mapJ = null;
		
		allLayerInterface = wks.getGeoset();
		int intNbrLI = allLayerInterface.size();
		properties = new EvalUtil().getPropertiesFile(wks.getKey());
		// This is built outside the try, so a failure here is thrown to the caller, not logged.
		MapWrapper mapWrapper = new MapWrapper(wks);
		mapJ = mapWrapper.getMapJ();
		try {
			for (int i = 0; i < intNbrLI; i++) {
				if (allLayerInterface.layerAt(i) instanceof TableLayer) {
					Table table = wks.getTable(
							allLayerInterface.layerAt(i).getName());
					if (table instanceof RasterTable || "RASTER".equalsIgnoreCase(type)) {
						continue;
					} else {
						// A non-raster table that is not a PersistentTable throws here. That ends
						// the whole loop, and the catch only logs it, so nothing is written.
						stTABName = ((PersistentTable) table).getFile().getName();						
						// Names and IDs are listed before the MapJ lookup. A layer missing from
						// the MapJ is still listed, but it gets no projection key and is not
						// counted.
						listeTabName = listeTabName + stTABName + ",";
					
						tabID = allLayerInterface.layerAt(i).getLayerID() + "";
						listeTabID = listeTabID + tabID + ",";
						layer = (FeatureLayer) mapJ.getLayers().get(tabID);						
						if (layer != null) {
							ti = layer.getTableInfo();
							cs = ti.getCoordSys();

							// Distinct systems are compared by their createMapBasicString() text,
							// so equal strings count once.
							if (!vector.contains(cs.createMapBasicString())) {
								vector.add(cs.createMapBasicString());
							}
							// The stored value uses toMapBasicString(), not the string used for
							// counting.
							properties.put("EvalNbrProjection." + tabID
									+ ".projection", "" + cs.toMapBasicString());
						}
					}
				}
			}
			properties.put("EvalNbrProjection.listeTabID", listeTabID);
			properties.put("EvalNbrProjection.listeTabName", listeTabName);
			// Stored as the number of distinct strings collected, 0 if no layer was found in the
			// MapJ.
			properties.put("EvalNbrProjection.nbrProjection", "" + vector.size());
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
	/**
	 * Permet la recuperation d'une classe Resume à partir des propriétés de l'évaluateur
	 */
	public Resume getResume(Properties properties) {
		try {
			return new ResumeEvalNbrProjection(properties);
		} catch (Exception e) {
			return null;
		}
	}
}

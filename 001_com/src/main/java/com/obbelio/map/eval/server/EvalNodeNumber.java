/*
 * Scans each non-raster table layer of a workspace through a MapJ built from it, and counts
 * features, point lists and nodes per layer. Most arrays are sized one past the layer count:
 * indexes below intNbrLI hold per-layer values, and index intNbrLI holds the global value that the
 * reporting loop fills in. The scan loop fills the per-layer slots. The reporting loop then turns
 * them into keys under EvalNodeNumber.<layerID> and EvalNodeNumber.GLOBAL. The result is stored as
 * workspace.evaluator.properties in the workspace path, the same file name EvalRasterFormat
 * writes.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.tab.TABDataProviderHelper;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvalNodeNumber implements Evaluate {

	private static Log log = LogFactory.getLog(EvalNodeNumber.class);

	/**
	 * Replaced by the loaded properties on each evaluate call; getResume does not read it and uses
	 * its own parameter.
	 */
	private Properties properties = null;

	public void evaluate(Workspace wks) throws Exception {
		InputStream inputStream = null;
		MapJ mapj = null;
		TABTableDescHelper tabTDHelper = null;
		TABDataProviderHelper tabDPHelper = null;
		LocalDataProviderRef locDPRef = null;
		Geoset allLayerInterface = null;
		Vector<String> vcColumn = null;
		String stTABName = null;
		FeatureLayer layer = null;
		FeatureSet ftSet = null;
		Feature ft = null;
		Geometry geom = null;
		VectorGeometry vcGeometry = null;
		PointList pntList = null;
		int intNbr = 0;
		int intNbrNode = 0;
		String stLI = "";
		String LayerInterfaceID = "";
		String type = null;

		Vector<String> vcLI = null;
		vcLI = new Vector<String>(25, 1);
		allLayerInterface = wks.getGeoset();
		int intNbrLI = allLayerInterface.size();
		// Counts the layers that get per-layer keys; it is the divisor for the global ftNbr and
		// the three global averages.
		int intNbrLI_TAB = 0;
		// tableau pour savoir si on peut faire les calculs (geometrie
		// Polygone/linestring)
		boolean[] bl_arGeometryTYPE_OK = new boolean[intNbrLI];

		// definition des variables pour le fonctionnement du répertoir
		// evaluator.propertie
		String stPointPolyDistMaxTable = null;
		String stPointPolyObjMaxTable = null;
		String stPolyDistMaxTable = null;

		// The max, min, key and count arrays have an extra slot for the global result, while the
		// four total arrays below it have per-layer slots only.
		int[] int_arNbrPolyDistMax = new int[intNbrLI + 1];
		int[] int_arNbrPolyDistMin = new int[intNbrLI + 1];
		int[] int_arNbrTotalPolyDist = new int[intNbrLI];
		int intNbrPolyDistAve = 0;
		String[] st_arPolyDistMaxFt = new String[intNbrLI + 1];
		int[] int_arNbrPointPolyObjMax = new int[intNbrLI + 1];
		int[] int_arNbrPointPolyObjMin = new int[intNbrLI + 1];
		int[] int_arNbrTotalPolyObj = new int[intNbrLI];
		int[] int_arTotalPointPolyObj = new int[intNbrLI];
		int intNbrPointPolyObjAve = 0;
		String[] st_arPointPolyObjMaxFt = new String[intNbrLI + 1];
		int[] int_arNbrPointPolyDistMax = new int[intNbrLI + 1];
		int[] int_arNbrPointPolyDistMin = new int[intNbrLI + 1];
		int[] int_arTotalPointPolyDist = new int[intNbrLI];
		int intNbrPointPolyDistAve = 0;
		String[] st_arPointPolyDistMaxFt = new String[intNbrLI + 1];
		String[] objectType = new String[intNbrLI + 1];
		int[] int_arNbrfeature = new int[intNbrLI + 1];
		// stokage des ft
		int[] nbrFtrSmaller1KNode = new int[intNbrLI + 1];
		int[] nbrFtrBetween1K5KNode = new int[intNbrLI + 1];
		int[] nbrFtrBigger5KNode = new int[intNbrLI + 1];
		int[] nbrNodeTotal = new int[intNbrLI + 1];

		// Max slots start at -1 and min slots at 1000000 so that the first real value replaces
		// them.
		for (int cpt = 0; cpt < intNbrLI + 1; cpt++) {
			int_arNbrPolyDistMax[cpt] = -1;
			int_arNbrPointPolyObjMax[cpt] = -1;
			int_arNbrPointPolyDistMax[cpt] = -1;
			int_arNbrPolyDistMin[cpt] = 1000000;
			int_arNbrPointPolyObjMin[cpt] = 1000000;
			int_arNbrPointPolyDistMin[cpt] = 1000000;
			st_arPolyDistMaxFt[cpt] = null;
			st_arPointPolyObjMaxFt[cpt] = null;
			st_arPointPolyDistMaxFt[cpt] = null;
			objectType[cpt] = null;
			int_arNbrfeature[cpt] = 0;

			nbrFtrSmaller1KNode[cpt] = 0;
			nbrFtrBetween1K5KNode[cpt] = 0;
			nbrFtrBigger5KNode[cpt] = 0;
			nbrNodeTotal[cpt] = 0;
			// The flag and total arrays have no slot at index intNbrLI, so that index is skipped
			// for them.
			if (cpt != intNbrLI) {
				bl_arGeometryTYPE_OK[cpt] = false;
				int_arNbrTotalPolyDist[cpt] = 0;
				int_arNbrTotalPolyObj[cpt] = 0;
				int_arTotalPointPolyObj[cpt] = 0;
				int_arTotalPointPolyDist[cpt] = 0;
			}
		}

		// Layers in this MapJ are looked up below by the geoset layer ID turned into a string.
		MapJ mapJ = new MapWrapper(wks).getMapJ();

		try {

			for (int i = 0; i < intNbrLI; i++) {
				// Only table layers whose table is not a RasterTable are scanned; raster tables
				// are left to EvalRasterFormat.
				if (allLayerInterface.layerAt(i) instanceof TableLayer) {
					if (!(wks.getTable(allLayerInterface.layerAt(i).getName()) instanceof RasterTable)) {
						layer = (FeatureLayer) mapJ.getLayers().get(allLayerInterface.layerAt(i).getLayerID() + "");
						if (layer != null) {
							try {
								ftSet = layer.searchAll(vcColumn, null);
								ft = ftSet.getNextFeature();
								while (ft != null) {
									// The feature is counted before the null-geometry check, so
									// ftNbr includes features without geometry, but those add
									// nothing to the node statistics.
									int_arNbrfeature[i]++;
									geom = ft.getGeometry();
									if (geom == null) {
										ft = ftSet.getNextFeature();
										continue;
									}
									// add info aux evaluator.propertie for all
									if (!vcLI.contains(allLayerInterface.layerAt(i).getName())) {
										vcLI.add(allLayerInterface.layerAt(i).getName());
										stLI += allLayerInterface.layerAt(i).getName() + ",";
										LayerInterfaceID += allLayerInterface.layerAt(i).getLayerID() + ",";
									}

									// objectType is rewritten for every feature, so a layer with
									// mixed geometries reports the type of its last feature with
									// geometry.
									if (geom.getType() == Geometry.TYPE_POINT) {
										objectType[i] = "p";
									} else if (geom.getType() == Geometry.TYPE_LINE) {
										objectType[i] = "l";
									} else {
										objectType[i] = "z";
									}
									bl_arGeometryTYPE_OK[i] = true;
									// A point feature counts as one node in one point list, so
									// every statistic is set to 1 and each total grows by 1. The max feature key ends up as
									// the last point read.
									if (objectType[i].equals("p")) { // point
										nbrFtrSmaller1KNode[i]++;
										nbrNodeTotal[i]++;
										int_arNbrPolyDistMax[i] = 1;
										int_arNbrPointPolyObjMax[i] = 1;
										int_arNbrPointPolyDistMax[i] = 1;
										int_arNbrPolyDistMin[i] = 1;
										int_arNbrPointPolyObjMin[i] = 1;
										int_arNbrPointPolyDistMin[i] = 1;
										st_arPolyDistMaxFt[i] = ft.getPrimaryKey().toString();
										st_arPointPolyObjMaxFt[i] = ft.getPrimaryKey().toString();
										st_arPointPolyDistMaxFt[i] = ft.getPrimaryKey().toString();
										int_arNbrTotalPolyDist[i] += 1;
										int_arNbrTotalPolyObj[i] += 1;
										int_arTotalPointPolyObj[i] += 1;
										int_arTotalPointPolyDist[i] += 1;
										intNbrNode = 0;
										ft = ftSet.getNextFeature();
										continue;
									}
									// Every non-point geometry is taken to be a VectorGeometry
									// with one or more point lists.
									vcGeometry = (VectorGeometry) geom;
									for (int x = 0; x < vcGeometry.getPointListCount(); x++) {
										pntList = vcGeometry.getNextPointList();
										// Nodes of a point list are its points minus one; for
										// example, 5 points count as 4.
										intNbr = pntList.getPointCount() - 1;
										// intNbrNode sums the nodes of the current feature; a
										// feature with point lists of 4 and 6 points gives 3 + 5 =
										// 8.
										intNbrNode += intNbr;
										nbrNodeTotal[i] += intNbr;
										if (intNbr > int_arNbrPointPolyDistMax[i]) {
											int_arNbrPointPolyDistMax[i] = intNbr;
											st_arPointPolyDistMaxFt[i] = ft.getPrimaryKey().toString();
										}
										if (intNbr < int_arNbrPointPolyDistMin[i]) {
											int_arNbrPointPolyDistMin[i] = intNbr;
										}
										int_arTotalPointPolyDist[i] += intNbr;
									}
									// Exactly 1000 and 5000 nodes fall in the middle bucket,
									// because only below 1000 and above 5000 are split off.
									if (intNbrNode < 1000) {
										nbrFtrSmaller1KNode[i]++;
									} else if (intNbrNode > 5000) {
										nbrFtrBigger5KNode[i]++;
									} else {
										nbrFtrBetween1K5KNode[i]++;
									}
									// npdpo tracks point lists per feature, npppc tracks nodes per
									// feature, and npppd tracks nodes per point list; strict
									// comparisons keep the first feature on ties.
									if (vcGeometry.getPointListCount() > int_arNbrPolyDistMax[i]) {
										int_arNbrPolyDistMax[i] = vcGeometry.getPointListCount();
										st_arPolyDistMaxFt[i] = ft.getPrimaryKey().toString();
									}
									if (vcGeometry.getPointListCount() < int_arNbrPolyDistMin[i]) {
										int_arNbrPolyDistMin[i] = vcGeometry.getPointListCount();
									}
									int_arNbrTotalPolyDist[i] += vcGeometry.getPointListCount();
									if (intNbrNode > int_arNbrPointPolyObjMax[i]) {
										int_arNbrPointPolyObjMax[i] = intNbrNode;
										st_arPointPolyObjMaxFt[i] = ft.getPrimaryKey().toString();
									}
									if (intNbrNode < int_arNbrPointPolyObjMin[i]) {
										int_arNbrPointPolyObjMin[i] = intNbrNode;
									}
									int_arTotalPointPolyObj[i] += intNbrNode;
									int_arNbrTotalPolyObj[i] += 1;
									// The reset makes the next feature start from zero; without
									// it, node sums would carry over between features and distort
									// the buckets and max/min.
									intNbrNode = 0;
									ft = ftSet.getNextFeature();
								}

							} finally {
								// The feature set is disposed even when reading it fails partway.
								if (ftSet != null)
									ftSet.dispose();
							}
						}
					}

				}
			}
		} catch (Exception e) {
			// Any failure stops the scan of the remaining layers, but the values gathered so far
			// are still written below.
			log.error("", e);
		}

		// Creation of property file evaluator.properties

		properties = new EvalUtil().getPropertiesFile(wks.getKey());
		// Both lists are written even when empty, and each keeps a trailing comma.
		properties.put("FichierID", LayerInterfaceID);
		properties.put("FichierTab", stLI);
		// Per-layer and GLOBAL keys are written only when some layer had a feature with geometry,
		// which is the same case that sets a geometry flag.
		if (stLI.length() != 0) {
			int nbrNodeTotalForAllLayerInterface = 0;
			for (int t = 0; t < intNbrLI; t++) {

				// Only layers with at least one geometry are reported, so their object count used
				// as a divisor below is at least one.
				if (bl_arGeometryTYPE_OK[t]) {

					nbrNodeTotalForAllLayerInterface += nbrNodeTotal[t];
					intNbrLI_TAB += 1;
					stTABName = allLayerInterface.layerAt(t).getLayerID() + "";
					properties.put("EvalNodeNumber." + stTABName + ".objectType", "" + objectType[t]);
					properties.put("EvalNodeNumber." + stTABName + ".object<1KNode", "" + nbrFtrSmaller1KNode[t]);
					properties.put("EvalNodeNumber." + stTABName + ".object>=1KAnd<=5KNode",
							"" + nbrFtrBetween1K5KNode[t]);
					properties.put("EvalNodeNumber." + stTABName + ".object>5KNode", "" + nbrFtrBigger5KNode[t]);
					properties.put("EvalNodeNumber." + stTABName + ".nodesTotal", "" + nbrNodeTotal[t]);
					properties.put("EvalNodeNumber." + stTABName + ".ftNbr", "" + int_arNbrfeature[t]);
					// The feature count is summed into the global slot at index intNbrLI.
					int_arNbrfeature[intNbrLI] = int_arNbrfeature[intNbrLI] + int_arNbrfeature[t];

					properties.put("EvalNodeNumber." + stTABName + ".npdpo.max.ft", st_arPolyDistMaxFt[t]);
					properties.put("EvalNodeNumber." + stTABName + ".npdpo.max", "" + int_arNbrPolyDistMax[t]);
					// The strict comparison keeps the earlier layer on ties, and the table
					// recorded is the layer ID, not its name.
					if (int_arNbrPolyDistMax[t] > int_arNbrPolyDistMax[intNbrLI]) {
						int_arNbrPolyDistMax[intNbrLI] = int_arNbrPolyDistMax[t];
						stPolyDistMaxTable = stTABName;
						st_arPolyDistMaxFt[intNbrLI] = st_arPolyDistMaxFt[t];
					}
					properties.put("EvalNodeNumber." + stTABName + ".npdpo.min", "" + int_arNbrPolyDistMin[t]);
					if (int_arNbrPolyDistMin[t] < int_arNbrPolyDistMin[intNbrLI]) {
						int_arNbrPolyDistMin[intNbrLI] = int_arNbrPolyDistMin[t];
					}
					// Averages use integer division; for example, 7 point lists over 3 features
					// give 2.
					properties.put("EvalNodeNumber." + stTABName + ".npdpo.ave",
							"" + (int_arNbrTotalPolyDist[t] / int_arNbrTotalPolyObj[t]));
					// The global average is the mean of the per-layer averages, not weighted by
					// feature count, and is divided by intNbrLI_TAB later.
					intNbrPolyDistAve += int_arNbrTotalPolyDist[t] / int_arNbrTotalPolyObj[t];

					properties.put("EvalNodeNumber." + stTABName + ".npppc.max.ft", st_arPointPolyObjMaxFt[t]);
					properties.put("EvalNodeNumber." + stTABName + ".npppc.max", "" + int_arNbrPointPolyObjMax[t]);
					if (int_arNbrPointPolyObjMax[t] > int_arNbrPointPolyObjMax[intNbrLI]) {
						int_arNbrPointPolyObjMax[intNbrLI] = int_arNbrPointPolyObjMax[t];
						stPointPolyObjMaxTable = stTABName;
						st_arPointPolyObjMaxFt[intNbrLI] = st_arPointPolyObjMaxFt[t];
					}
					properties.put("EvalNodeNumber." + stTABName + ".npppc.min", "" + int_arNbrPointPolyObjMin[t]);
					if (int_arNbrPointPolyObjMin[t] < int_arNbrPointPolyObjMin[intNbrLI]) {
						int_arNbrPointPolyObjMin[intNbrLI] = int_arNbrPointPolyObjMin[t];
					}
					// Average nodes per feature: a layer with 8 and 12 nodes in two features gives
					// 10.
					properties.put("EvalNodeNumber." + stTABName + ".npppc.ave",
							"" + (int_arTotalPointPolyObj[t] / int_arNbrTotalPolyObj[t]));
					intNbrPointPolyObjAve += int_arTotalPointPolyObj[t] / int_arNbrTotalPolyObj[t];

					properties.put("EvalNodeNumber." + stTABName + ".npppd.max.ft", st_arPointPolyDistMaxFt[t]);
					properties.put("EvalNodeNumber." + stTABName + ".npppd.max", "" + int_arNbrPointPolyDistMax[t]);
					if (int_arNbrPointPolyDistMax[t] > int_arNbrPointPolyDistMax[intNbrLI]) {
						int_arNbrPointPolyDistMax[intNbrLI] = int_arNbrPointPolyDistMax[t];
						stPointPolyDistMaxTable = stTABName;
						st_arPointPolyDistMaxFt[intNbrLI] = st_arPointPolyDistMaxFt[t];
					}
					properties.put("EvalNodeNumber." + stTABName + ".npppd.min", "" + int_arNbrPointPolyDistMin[t]);
					if (int_arNbrPointPolyDistMin[t] < int_arNbrPointPolyDistMin[intNbrLI]) {
						int_arNbrPointPolyDistMin[intNbrLI] = int_arNbrPointPolyDistMin[t];
					}
					// Average nodes per point list, divided by the point-list total rather than
					// the feature total.
					properties.put("EvalNodeNumber." + stTABName + ".npppd.ave",
							"" + int_arTotalPointPolyDist[t] / int_arNbrTotalPolyDist[t]);
					intNbrPointPolyDistAve += int_arTotalPointPolyDist[t] / int_arNbrTotalPolyDist[t];
				}
			}
			// Sum of nodesTotal over the reported layers only.
			properties.put("EvalNodeNumber.nbrTotalNodesForAllLayerInterface",
					"" + nbrNodeTotalForAllLayerInterface + "");
			properties.put("EvalNodeNumber.nbrTotalFeaturesForAllLayerInterface", "" + int_arNbrfeature[intNbrLI]);
			// GLOBAL.ftNbr is the average number of features per reported layer, not a total; for
			// example, 30 features over 4 layers give 7.
			properties.put("EvalNodeNumber.GLOBAL.ftNbr", "" + int_arNbrfeature[intNbrLI] / intNbrLI_TAB);

			properties.put("EvalNodeNumber.GLOBAL.npdpo.max.table", stPolyDistMaxTable);
			properties.put("EvalNodeNumber.GLOBAL.npdpo.max.ft", st_arPolyDistMaxFt[intNbrLI]);
			properties.put("EvalNodeNumber.GLOBAL.npdpo.max", "" + int_arNbrPolyDistMax[intNbrLI]);
			properties.put("EvalNodeNumber.GLOBAL.npdpo.min", "" + int_arNbrPolyDistMin[intNbrLI]);
			properties.put("EvalNodeNumber.GLOBAL.npdpo.ave", "" + intNbrPolyDistAve / intNbrLI_TAB);

			properties.put("EvalNodeNumber.GLOBAL.npppc.max.table", stPointPolyObjMaxTable);
			properties.put("EvalNodeNumber.GLOBAL.npppc.max.ft", st_arPointPolyObjMaxFt[intNbrLI]);
			properties.put("EvalNodeNumber.GLOBAL.npppc.max", "" + int_arNbrPointPolyObjMax[intNbrLI]);
			properties.put("EvalNodeNumber.GLOBAL.npppc.min", "" + int_arNbrPointPolyObjMin[intNbrLI]);
			properties.put("EvalNodeNumber.GLOBAL.npppc.ave", "" + intNbrPointPolyObjAve / intNbrLI_TAB);

			properties.put("EvalNodeNumber.GLOBAL.npppd.max.table", stPointPolyDistMaxTable);
			properties.put("EvalNodeNumber.GLOBAL.npppd.max.ft", st_arPointPolyDistMaxFt[intNbrLI]);
			properties.put("EvalNodeNumber.GLOBAL.npppd.max", "" + int_arNbrPointPolyDistMax[intNbrLI]);
			properties.put("EvalNodeNumber.GLOBAL.npppd.min", "" + int_arNbrPointPolyDistMin[intNbrLI]);
			properties.put("EvalNodeNumber.GLOBAL.npppd.ave", "" + intNbrPointPolyDistAve / intNbrLI_TAB);

		}

		OutputStream os = null;
		try {
			// The file is rewritten in full with whatever the loaded properties now hold.
			os = new FileOutputStream(wks.getPath() + File.separator + "workspace.evaluator.properties");
			// The header comment names the workspace by its decoded key.
			properties.store(os, "WorkspaceEvaluatorProperties workspace=" + StringUtil.decode(wks.getKey()));
		} catch (Exception e) {
			log.error("", e);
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
	 * Returns null if building ResumeEvalNodeNumber throws, and the exception is dropped without
	 * logging.
	 */
	public Resume getResume(Properties properties) {
		try {
			return new ResumeEvalNodeNumber(properties);
		} catch (Exception e) {

		}
		return null;
	}
}

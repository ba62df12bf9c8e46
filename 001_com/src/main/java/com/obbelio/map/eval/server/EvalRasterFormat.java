package com.obbelio.map.eval.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Records the file extension of each raster table layer, and the distinct extensions, under keys
 * prefixed EvalRasterFormat.
 */
public class EvalRasterFormat implements Evaluate {
	private static Log log = LogFactory.getLog(EvalRasterFormat.class);

	private Properties properties = null;

	EvalNodeNumber enn = null;

	public void evaluate(Workspace wks) {
		Geoset allLayerInterface = null;
		Vector vcTypeDiff = new Vector();
		// le nom de la table
		String tabName = "";
		String tabID = "";
		String listTabName = "";
		String listTabID = "";
		String type = null;
		// extention du nom du répertoir de la table read
		String extention = null;
		StringTokenizer stk = null;

		OutputStream os = null;

		allLayerInterface = wks.getGeoset();
		int intNbrLI = allLayerInterface.size();
		properties = new EvalUtil().getPropertiesFile(wks.getKey());

		try {
			for (int i = 0; i < intNbrLI; i++) {
				if (allLayerInterface.layerAt(i) instanceof TableLayer) {// Pour
																			// tous
																			// les
																			// iplayers
																			// qui
																			// sont
																			// des
																			// tablelayers
																			// seulement
																			// (raster
																			// ou
																			// non)
					Table atable = wks.getTable(allLayerInterface.layerAt(i).getName());
					// Only raster tables are considered here, the reverse of EvalNodeNumber.
					if (atable instanceof RasterTable) { // The is a rasterTable

						PersistentTable table = (PersistentTable) atable;
						extention = table.getFile().getName();
						stk = new StringTokenizer(extention, ".");
						// The first dot-separated token is the base name and the last one, if any,
						// is the extension. For example, "map.tif" gives "tif", and a name without
						// a dot gives "".
						type = stk.nextToken();
						extention = "";
						while (stk.hasMoreTokens()) {
							extention = stk.nextToken();
						}
						// On ajoute ie type d'extension féférencé au vecteur
						// des type différent
						if (!vcTypeDiff.contains(extention))
							vcTypeDiff.add(extention);

						tabName = allLayerInterface.layerAt(i).getName();
						tabID = allLayerInterface.layerAt(i).getLayerID() + "";
						listTabName = listTabName + tabName + ",";
						listTabID = listTabID + tabID + ",";
						// One key per raster layer, named by layer ID, holding its extension.
						properties.put("EvalRasterFormat." + tabID, "" + extention);
					}
				}
			}

			String temp = "";
			for (int e = 0; e < vcTypeDiff.size(); e++)
				temp = temp + (String) vcTypeDiff.elementAt(e) + ",";
			// Distinct extensions in first-seen order, each followed by a comma. NbrType is their
			// count.
			properties.put("EvalRasterFormat.ListeTypeFichier", temp);
			properties.put("EvalRasterFormat.listTableID", listTabID);
			properties.put("EvalRasterFormat.listTableName", listTabName);
			properties.put("EvalRasterFormat.NbrType", "" + vcTypeDiff.size());

			// Unlike EvalNodeNumber, any earlier exception skips writing the file entirely.
			os = new FileOutputStream(wks.getPath() + File.separator + "workspace.evaluator.properties");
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

	public Resume getResume(Properties properties) {
		try {
			return new ResumeEvalRasterFormat(properties);
		} catch (Exception e) {
			log.error("", e);
		}
		return null;
	}
}

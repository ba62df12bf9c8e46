/*
 * Counts, for each non-raster table in the workspace, its indexed columns and half its column
 * definitions, and stores these per layer ID in the workspace's evaluator properties. It also
 * stores comma-terminated lists of layer IDs and names, and how many tables had an index. It then
 * writes the file into the workspace directory. getResume builds a summary from such properties.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvalNbrIndexField implements Evaluate {
	private static Log log = LogFactory.getLog(EvalNbrIndexField.class);
	private Properties properties = null;
	EvalNodeNumber enn = null;
	int intNbr;
	
	public void evaluate(Workspace wks) {
		
		Geoset allLayerInterface = null;
		String tabName = null;
		String tabID = "";
		String listTableName = "";
		String listTableID = "";
		
		int[] champIndex = null; 
		int tempColumnIndexed = 0;
		int temp2ColumnIndexed = 0;
		int tempColumn = 0;
		int temp2Column = 0;
		OutputStream os = null;
		String type = "";
		File file = null;
		int nbrTabInd = 0;
		allLayerInterface = wks.getGeoset();
		int size = allLayerInterface.size();
		properties = new EvalUtil().getPropertiesFile(wks.getKey());		
		try {
			
			Table[] tables = wks.getTables();
			for (int i = 0; i < tables.length; i++) {
				if (!(tables[i] instanceof RasterTable)) {
					Table table = tables[i];
					ColumnDefinition[] cds =table.getColumnDefinitions(wks.getContext());
					for (int j = 0; j < cds.length; j++) {
						if (cds[j].getIndexed())
							tempColumnIndexed = tempColumnIndexed + 1;
					}	
			
					int nbrColumn = cds.length;
					// Integer division: 7 definitions give 3.
					nbrColumn = nbrColumn / 2;	
					tempColumn = tempColumn + nbrColumn;
			
					// The layer is taken at the same index i as the table, so tables and geoset
					// layers are paired by position.
					tabName = allLayerInterface.layerAt(i).getName();
					tabID = allLayerInterface.layerAt(i).getLayerID() + "";
					// Each entry keeps its comma, so two tables give a list like "3,7,".
					listTableName = listTableName + tabName + ",";
					listTableID = listTableID + tabID + ",";
			
					// Running totals minus the previous totals give this table's own counts. For
					// example, a total of 5 after 3 gives 2.
					properties.put("EvalNbrIndexField." + tabID + ".nbrFieldIndex",
							"" + (tempColumnIndexed - temp2ColumnIndexed));
					properties.put("EvalNbrIndexField." + tabID + ".nbrField",
							"" + (tempColumn - temp2Column));
			
					// Counts only tables with at least one indexed column.
					if (tempColumnIndexed - temp2ColumnIndexed > 0)
						nbrTabInd = nbrTabInd + 1;
					// Saving the totals makes the next table's difference cover only its own
					// columns.
					temp2ColumnIndexed = tempColumnIndexed;
					temp2Column = tempColumn;	
				}
			}
			
			properties.put("EvalNbrIndexField.listTableID", listTableID);
			properties.put("EvalNbrIndexField.Nbr", "" + nbrTabInd);
			properties.put("EvalNbrIndexField.listTableName", listTableName);
			os = new FileOutputStream(wks.getPath() + File.separator + "workspace.evaluator.properties");
			properties.store(os, "WorkspaceEvaluatorProperties workspace=" + StringUtil.decode(wks.getKey()));
		} catch (Exception e) {
			// On any failure the error is logged and the properties file may be left unwritten.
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

	public Resume getResume(Properties properties) {
		try {
			// Any failure while building the summary yields null.
			return new ResumeEvalNbrIndexField(properties);
		} catch (Exception e) {
			return null;
		}
	}
}

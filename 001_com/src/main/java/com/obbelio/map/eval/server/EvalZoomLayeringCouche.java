/*
 * Records whether each layer in a workspace's geoset is a zoom layer and saves the result with the
 * workspace's evaluator properties. evaluate loads the existing properties through EvalUtil and
 * adds a 0/1 flag per layer id, comma-terminated id, name and range lists, and a count. It then
 * stores the merged set under the workspace path. getResume wraps those properties in a summary
 * object.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvalZoomLayeringCouche implements Evaluate { 

	private static Log log = LogFactory.getLog(EvalZoomLayeringCouche.class);
	
	public EvalZoomLayeringCouche() {
	}

	/**
	 * Do the test
	 */
	public void evaluate(Workspace wks) {		
		Properties properties = null;
		EvalNodeNumber enn = null;
		String zoomLayering = "0";
		ZoomRange zoomRange = null;
		ZoomRange zoomRangeNull = null;
		Geoset allLayerInterface = null;
		String tabID = null;
		String listeTabName = "";
		String listeTabID = "";
		int nbrZoomL = 0;
		OutputStream os = null;	
		String listZoomRange = "";
		allLayerInterface = wks.getGeoset();
        try {      	
        	properties=new EvalUtil().getPropertiesFile(wks.getKey());
            // Example: layers with ids 3 and 7, where only 7 is a zoom layer, give
            // EvalZoomLayeringCouche.3=0, EvalZoomLayeringCouche.7=1,
            // FichierTabIDZoomLayeringCouche=3,7, and CoucheWithZL=1.
            for (int i = 0; i < allLayerInterface.size(); i++) {
				tabID = ""+allLayerInterface.layerAt(i).getLayerID();
            	listeTabName =  listeTabName +allLayerInterface.layerAt(i).getName()+",";
            	listeTabID = listeTabID + tabID +","; 
            	// A failure while reading this layer's zoom settings flags it 0 without stopping
            	// the loop. Its min,max pair is appended only after both values are read.
            	try {          		
                	if (allLayerInterface.layerAt(i).isZoomLayer()) {            		
                		listZoomRange = listZoomRange + allLayerInterface.layerAt(i).getZoomRange().getMin() +","
                		+ allLayerInterface.layerAt(i).getZoomRange().getMax() + ",";
                		nbrZoomL++; 
                		zoomLayering = "1";           		
                	}
            	} catch (Exception e){
              		 zoomLayering = "0";
              		 }           	
        	    properties.put("EvalZoomLayeringCouche."+tabID,""+zoomLayering);
               	// Reset so the next layer starts unflagged.
               	zoomLayering = "0";            	               	
            }           
            properties.put("workspace",wks.getKey());
			properties.put("EvalZoomLayeringCouche.listZoomRange",listZoomRange);
			properties.put("EvalZoomLayeringCouche.CoucheWithZL",""+nbrZoomL);
			properties.put("FichierTabIDZoomLayeringCouche",listeTabID);
			properties.put("FichierTabZoomLayeringCouche",listeTabName);
			// Nothing is written unless the whole loop finished. An exception from the loop goes
			// to the outer catch and is only logged.
			os = new FileOutputStream(wks.getPath()+File.separator+"workspace.evaluator.properties");
			properties.store(os,"WorkspaceEvaluatorProperties workspace=" + StringUtil.decode(wks.getKey()));
		} catch (Exception e) {	
			log.error("",e);
		} finally {
			if (os != null) {
				try {os.close();} catch (Exception e) {}
			}
		}
	}
	  public Resume getResume(Properties properties) {
		    try {
		      // Any exception from building the summary yields null, so callers must allow for no
		      // summary.
		      return new ResumeEvalZoomLayeringCouche(properties);		      
		    } catch (Exception e) {return null;}
		  }
}

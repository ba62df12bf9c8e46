/*
 * Checks label settings for a workspace's non-raster table layers and saves them with its
 * evaluator properties. For each kept layer, evaluate records whether labels are automatic and
 * whether the label zoom range is active. It builds comma-terminated lists, counts and a 0/1 flag
 * per layer id. It then stores these merged with the properties EvalUtil loaded, and getResume
 * wraps them in a summary object.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvalZoomLayeringlabel implements Evaluate {
	
	private static Log log = LogFactory.getLog(EvalZoomLayeringlabel.class);

	public EvalZoomLayeringlabel() {
	}

	public void evaluate(Workspace wks) {
		Properties properties = null;
		EvalNodeNumber enn = null;
		String zoomLayering = "0";
		Geoset allLayerInterface = null;
		String tabName = null;
		String listeTabName = ""; 
		int nbrZoomL = 0;
		OutputStream os = null;
		File file = null;
		String type = null;
		String listZoomRange = "";
		int nbrLabel = 0;
		String listLabel = "";
		String listLayerID = "";
		allLayerInterface = wks.getGeoset();
		int intNbrLI = allLayerInterface.size();	
		new MapJ();
		properties=new EvalUtil().getPropertiesFile(wks.getKey());		
		String layerID = null;
        try {      	
            for (int i = 0; i < intNbrLI; i++) {            
        		// Layers that are not TableLayers, or whose table is a RasterTable, are skipped
        		// and appear in none of the lists.
        		if (allLayerInterface.layerAt(i) instanceof TableLayer) {
                	if (!(wks.getTable(allLayerInterface.layerAt(i).getName()) instanceof RasterTable)) {
                		tabName = allLayerInterface.layerAt(i).getName();
                		layerID = allLayerInterface.layerAt(i).getLayerID()+"";
                		listeTabName =  listeTabName +tabName+",";
                		TableLayer tableLayer = (TableLayer)allLayerInterface.layerAt(i);    		
                		try {      			                 				
                			// A null label counts as not automatic, so listLabel gets one entry
                			// for every kept layer.
                			if (tableLayer.getLabel() != null ? (tableLayer.getLabel().getAuto()) : false) {                 		
                				listLabel = listLabel +"1,";
                				nbrLabel++;                		
                			} else {
                				listLabel = listLabel + "0,";           				
                			}
                			// This line reads the label without a null check. With a null label it
                			// throws, and the catch leaves the layer flagged 0 after its listLabel
                			// entry has already been added.
                			if (tableLayer.getLabel().getZoomRange() != null ? tableLayer.getLabel().getZoomRange().isActive() : false) {
                				listZoomRange = listZoomRange +tableLayer.getLabel().getZoomRange().getMin() +","
                				+ tableLayer.getLabel().getZoomRange().getMax() + ",";  
                        		zoomLayering = "1";
                        		nbrZoomL++; 
                    		} 
                      	} catch(Exception e){
                      		zoomLayering = "0";
                      		}        	    
                	    // Example: kept layers 2 and 5, where only 5 has an active label zoom
                	    // range, give EvalZoomLayeringlabel.2=0, EvalZoomLayeringlabel.5=1,
                	    // FichierTabIDZoomLayeringLabel=2,5, and CoucheWithZL=1.
                	    properties.put("EvalZoomLayeringlabel."+layerID,""+zoomLayering);
                	    listLayerID = listLayerID+layerID+",";
                       	zoomLayering = "0";            	            		
                	}    			
        		}		    		
            }
            // The key prefixes mix EvalZoomLayeringlabel and EvalZoomLayeringLabel. Property keys
            // are case-sensitive, so readers must use each key exactly as written.
            properties.put("FichierTabIDZoomLayeringLabel",listLayerID);
			properties.put("EvalZoomLayeringLabel.listLabel",listLabel);
			properties.put("EvalZoomLayeringLabel.nbrLabel",""+nbrLabel); 
			properties.put("EvalZoomLayeringLabel.listZoomRange",listZoomRange);
			properties.put("EvalZoomLayeringlabel.CoucheWithZL",""+nbrZoomL);
			properties.put("FichierTabZoomLayeringLabel",listeTabName);
			// Nothing is stored if the loop threw; the exception is only logged.
			os = new FileOutputStream(wks.getPath()+File.separator+"workspace.evaluator.properties");
			properties.store(os,"WorkspaceEvaluatorProperties workspace=" + StringUtil.decode(wks.getKey()));
		} catch (Exception e) {	
			log.error("",e);
		}  finally {
			if (os != null) {
				try {os.close();} catch (Exception e) {}
			}
		}
	}
	  public Resume getResume(Properties properties) {
		    try {
		      // Any exception while building the summary yields null.
		      return new ResumeEvalZoomLayeringlabel(properties);	      
		    } catch (Exception e) {return null;}
		  }
}

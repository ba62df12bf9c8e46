/*
 * Compares the height-to-width ratio of a workspace's map with the configured default map size.
 * Both ratios and their absolute difference are stored in the workspace's evaluator properties,
 * and that file is rewritten. The workspace size comes from its map.height and map.width
 * properties. If either is missing, the configured mapHeight and mapWidth are used instead, and
 * the difference then comes out as 0.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.om.Workspace;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvalMapSizePixel implements Evaluate {
		
	private static Log log = LogFactory.getLog(EvalMapSizePixel.class);
		
	/**
	 * Keeps the last computed difference between calls on the same instance.
	 */
	double diffRatio = 0;
	
	public void evaluate(Workspace workspace) {
		
		double wksHeight = 0;
		double wksWidth = 0;
		double ratioWKS = 0;
		double HeightPNS =0;
		double WidthPNS = 0;
		double ratioPNS =0;
		Properties properties = null;
		
		OutputStream os = null;
		
		properties = new EvalUtil().getPropertiesFile(workspace.getKey());	
		
		if(workspace.getProperty("map.height")==null || workspace.getProperty("map.width")==null){			
			log.debug("EvalMapSizePixel : workspace properties not null");
			// If either property is missing, both dimensions fall back to the configured values,
			// so a workspace with only map.height set still uses the defaults for both.
			wksHeight = Double.parseDouble(Tools.getString("mapHeight"));
			wksWidth = Double.parseDouble(Tools.getString("mapWidth"));
			log.debug("EvalMapSizePixel :wksHeight" +wksHeight);
			log.debug("EvalMapSizePixel :wksWidth" +wksWidth);
		}else{
			
			log.debug("EvalMapSizePixel : workspace properties not null");
			wksHeight = new Double(workspace.getProperty("map.height")).doubleValue();
			wksWidth = new Double(workspace.getProperty("map.width")).doubleValue();
			log.debug("EvalMapSizePixel :wksHeight" +wksHeight);
			log.debug("EvalMapSizePixel :wksWidth" +wksWidth);
			
		}
		// The reference size always comes from the global mapWidth and mapHeight settings. A
		// non-numeric setting throws NumberFormatException, which is not caught here.
		WidthPNS = Double.parseDouble(Tools.getString("mapWidth"));
		HeightPNS = Double.parseDouble(Tools.getString("mapHeight"));
				
		// Turns the ratio into a percentage with two decimals. Height 480 and width 640 give
		// 480/640*10000 = 7500, rounded, then divided by 100 = 75.0.
		ratioWKS = wksHeight / wksWidth*10000;
		ratioWKS = Math.round(ratioWKS); 
		ratioWKS /=100;
		ratioWKS = Math.abs(ratioWKS);
		
		ratioPNS = HeightPNS / WidthPNS*10000;
		ratioPNS = Math.round(ratioPNS); 
		ratioPNS /=100;
		ratioPNS = Math.abs(ratioPNS);	
		
		// The difference is rounded to two decimals. A workspace with height 500 and width 400
		// gives 125.0, and a reference of 480 by 640 gives 75.0. (125.0 - 75.0)*100 = 5000,
		// divided by 100 = 50.0.
		diffRatio = (ratioWKS - ratioPNS)*100;
		diffRatio = Math.round(diffRatio);
		diffRatio /= 100;
		diffRatio = Math.abs(diffRatio);
	
		properties.put("EvalMapSizePixel.RatioWKS", ratioWKS + "");	
		properties.put("EvalMapSizePixel.RatioPNS", ratioPNS + "");	
		properties.put("EvalMapSizePixel.DiffRatio", diffRatio + "");	
	
		try
		{
			// Writes the same file name the other evaluator uses. Here the workspace key goes into
			// the header as is, not decoded.
			os = new FileOutputStream(workspace.getPath() + File.separator + "workspace.evaluator.properties");
			properties.store(os, "WorkspaceEvaluatorProperties workspace=" + workspace.getKey());
		}
		catch(Exception e)
		{
			log.error("", e);
		}
		finally
		{
			if(os != null)
			{
				try
				{
					os.close();
				}
				catch(Exception e)
				{
				}
			}
		}
					
	}

	
	/**
	 * Any exception from the constructor yields null.
	 */
	public Resume getResume(Properties properties) {

		try
		{
			return new ResumeEvalMapSizePixel(properties);
		}
		catch(Exception e)
		{
			return null;
		}
	}

}

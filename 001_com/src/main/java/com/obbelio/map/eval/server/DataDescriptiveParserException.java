/*
 * Records which table layers of a workspace are backed by Excel or Access tables. Each one's type,
 * plus comma-separated lists of their IDs and names, is written into the workspace's evaluator
 * properties file, which is rewritten in full. getResume turns a loaded properties set into a
 * ResumeDataDescriptiveParserException, or returns null if that constructor throws.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.om.AccessTable;
import com.obbelio.map.om.ExcelTable;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.MITABTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataDescriptiveParserException implements Evaluate
{
	private static Log log = LogFactory.getLog(DataDescriptiveParserException.class);
	
	/**
	 * Replaced from EvalUtil on every evaluate call. The keys put here are added to whatever that
	 * call returned before the whole set is stored.
	 */
	private Properties properties = null;
	
	EvalNodeNumber enn = null;

	
	
	
	
	public void evaluate(Workspace workspace)
	{
		Geoset allLayerInterface = null;
		String tabName = null;
		String listTableName = "";
        String listTableID = "";
		String tabID = "";
		String type = null;
		
		OutputStream os = null;
			
		allLayerInterface = workspace.getGeoset();
		
		int intNbrLI = allLayerInterface.size();

		properties = new EvalUtil().getPropertiesFile(workspace.getKey());		
		
		
		try
		{
			// Walks every geoset layer by index. Only table layers whose table is an Excel or
			// Access table are recorded.
			for(int i=0; i<intNbrLI; i++)
			{
				if(allLayerInterface.layerAt(i) instanceof TableLayer)
				{
					// The table is looked up by the layer's name.
					Table table = workspace.getTable(allLayerInterface.layerAt(i).getName());
					
					if(table instanceof ExcelTable || table instanceof AccessTable)
					{
						tabName = allLayerInterface.layerAt(i).getName();
						tabID = allLayerInterface.layerAt(i).getLayerID() + "";
						type = ((MITABTable) table).getType();
						// Each name and ID is followed by a comma, so two matching layers give
						// e.g. "roads,rivers," and "3,7,". With no match, both lists stay empty
						// strings.
						listTableName += tabName +",";
	                    listTableID += tabID + ",";
	                    
						// The per-layer key uses the layer ID, e.g.
						// "DataDescriptiveParserException.3".
						properties.put("DataDescriptiveParserException."+tabID, type);
					}
				}	
			}
			properties.put("DataDescriptiveParserException"+".listTableID", listTableID);
			properties.put("DataDescriptiveParserException"+".listTableName", listTableName);
			// Overwrites workspace.evaluator.properties in the workspace directory. An exception
			// before this point is logged, and the file is then not written.
			os = new FileOutputStream(workspace.getPath() + File.separator + "workspace.evaluator.properties");
			// The header comment contains the decoded workspace key.
			properties.store(os, "WorkspaceEvaluatorProperties workspace=" + StringUtil.decode(workspace.getKey()));
														
			
		}
		catch (Exception e)
		{
			log.error("" , e);
		} 
		finally
        {
            if (os != null)
            {
                try
                {
                    os.close();
                }
                catch (Exception e)
                {
                }
            }
        }
	
		
		
		
	}
	
	/**
	 * The parameter shadows the field. Any exception from the constructor yields null.
	 */
	public Resume getResume(Properties properties)
	{
		try
		{
			return new ResumeDataDescriptiveParserException(properties);
		}
		catch(Exception e)
		{
			return null;
		}
	}
}

package com.obbelio.map.publisher;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;

/**
 * Collections of methods for common manipulations with workspaces without legend.
 */
public class SimpleWorkspaceUtils {

	/**
	 * Verifies if all rasters use the coordsys "CoordSys Earth Projection 10, 157".
	 * 
	 * @param workspace.
	 * @return true if all rasters use that coordsys or false if otherwise.
	 */
	public static boolean verifyRasterProjections (Workspace workspace) {
		// Only table layers whose table is a RasterTable are checked. Other layers are skipped, so
		// a workspace without rasters returns true.
		for(int i = 0; i < workspace.getGeoset().size(); i++){
			LayerInterface li = workspace.getGeoset().layerAt(i);
			if(li instanceof TableLayer) {
				Table table = workspace.getTable(li.getName());	    		
				if(table instanceof RasterTable) {
					RasterTable rt = (RasterTable) table;
					// This is a substring test, so a definition passes if it contains this text
					// anywhere, even with more parameters after it.
					if(!rt.getCoordSysDefinition().contains("CoordSys Earth Projection 10, 157"))	{
						return false;
					}
				}
			}
		}//for
		return true;
	}//verifyRasterProjections
	
	
	/**
	 * Verifies if all rasters use the coordsys "CoordSys Earth Projection 1, 104".
	 */
	public static boolean verifyEarthRasterProjections(Workspace workspace) {
		// This is the same walk as verifyRasterProjections, with a different coordsys text.
		for(int i = 0; i < workspace.getGeoset().size(); i++){
			LayerInterface li = workspace.getGeoset().layerAt(i);
			if(li instanceof TableLayer) {
				Table table = workspace.getTable(li.getName());	    		
				if(table instanceof RasterTable) {
					RasterTable rt = (RasterTable) table;
					if(!rt.getCoordSysDefinition().contains("CoordSys Earth Projection 1, 104"))	{
						return false;
					}
				}
			}
		}//for
		return true;
	}
}

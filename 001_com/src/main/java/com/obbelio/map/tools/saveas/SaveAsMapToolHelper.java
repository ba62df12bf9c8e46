package com.obbelio.map.tools.saveas;

import com.obbelio.exception.SaveAsFormatNotSupportedException;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveAsMapToolHelper {
	
	
	private static final Log log = LogFactory.getLog(SaveAsMapToolHelper.class);
	
	/**
	 * The workspace's output.image.mime.type wins; the global raster.format is used only when the
	 * workspace has none.
	 */
	public static SaveAsFormat getProjectDefaultFormat(Workspace workspace) throws SaveAsFormatNotSupportedException {
		
		final String PROJECT_DEFAULT = "output.image.mime.type";
		final String PNS_DEFAULT = "raster.format";
		SaveAsFormat formatSelected = null;
		
		String mimeType = workspace.getProperty(PROJECT_DEFAULT);
        if (mimeType == null) {
            mimeType = Tools.getString(PNS_DEFAULT);
        }
        try {
			formatSelected = SaveAsFormat.getByMimeType(mimeType);
		} 
        catch (IllegalArgumentException ex) {
			
        	log.warn("Bad Project Default Format for SaveAs tool", ex);
			throw new SaveAsFormatNotSupportedException("Format Not Supported: " + mimeType, ex);
		}
		return formatSelected;
	}
	/**
	 * @param ws, a Workspace object
	 * @return true, if there is more than one Format Available
	 */
	public static boolean haveManyFormatAvailable(Workspace ws) {
		// A workspace with nothing enabled still counts its default format, so this is false in
		// that case.
		return getSaveAsFormatList(ws).size()>1;
	}
	
	/**
	 * @param workspace, a Workspace object
	 * @return a List of SaveAsFormat enabled in the workspace properties, or the project default format if none is
	 */
	public static List<SaveAsFormat> getSaveAsFormatList(Workspace workspace) {
		
		List<SaveAsFormat> list = new ArrayList<SaveAsFormat>();
		
		for (SaveAsFormat format : SaveAsFormat.values()) {
			
			// A missing property counts as disabled, since parseBoolean(null) is false. Results
			// follow enum declaration order.
			if(Boolean.parseBoolean(workspace.getProperty(format.getPropertyKey()))) {
				
				list.add(format);
			}
		}
		
		//Put by try/catch in case the default format is bad when calling to the Projet Default Format List
		if(list.size()==0) {
			try {
				list.add(getProjectDefaultFormat(workspace));
			} 
			catch (SaveAsFormatNotSupportedException ex) {
				log.warn("Project default format not supported for the SaveAsMapTool", ex);
			}
		}
		// Empty only when no format is enabled and the default format is unknown.
		return list;
	}
}

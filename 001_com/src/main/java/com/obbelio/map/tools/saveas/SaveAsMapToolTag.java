/*
 * Supplies the client-side control for the save-as tool: its control name and a JSON-like init
 * object. The init object's url depends on how many formats the workspace makes available.
 */
package com.obbelio.map.tools.saveas;

import com.obbelio.map.tools.AbstractMapTool;
import com.obbelio.map.util.GoogleUtils;

import net.sf.json.util.JSONUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveAsMapToolTag extends AbstractMapTool {
	
	
	private static final Log log = LogFactory.getLog(SaveAsMapToolTag.class);


	@Override
	public String getOLControlName() {
		
		//Disable the tool when static maps are not available for a private Google map
	    if(GoogleUtils.staticMapsNotAvailableForPrivateGoogleMap(this.getWorkspace())) {
	    	
	        return null;
	    }
	    return "Obbelio.Control.SaveAsButton";
	}


	
	@Override
	public String getOLControlInitObject() {
		
		List<SaveAsFormat> formatAvailable = SaveAsMapToolHelper.getSaveAsFormatList(super.getMapWrapper().getWorkspace());
		String url = "";
		// Several formats lead to the selection page. Exactly one leads to a direct download such
		// as "...?formatSelectedPropertyKey=save_as.format.Png". None leaves the url empty.
		if(formatAvailable.size() > 1) {
			
			//goto saveas.formateSelection
			url = "map.tools.saveas.FormatSelection.do";
		}
		else if(formatAvailable.size() == 1) {
			
			//goto saveas.handlerDownload
			url = "map.tools.saveas.DownloadFile.do?formatSelectedPropertyKey=" + formatAvailable.get(0).getPropertyKey();
		}
		
		// Text values go through JSONUtils.quote, and String.valueOf turns a null into the quoted
		// text "null". The url is placed unquoted inside single quotes after baseHREF.
		return new StringBuilder()
				.append("{title: ")
				.append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())))
				.append(", ")
				.append("displayClass: ")
				.append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())))
				.append(", ")
				.append("id: ")
				.append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())))
				.append(",")
				.append("url: baseHREF+'")
				.append(url)
				.append("'")
				.append("}")
				.toString();
	}
}

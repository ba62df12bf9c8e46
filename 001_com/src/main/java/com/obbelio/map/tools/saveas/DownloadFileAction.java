/*
 * Streams the map image as a file download in the format named by the request's property key. The
 * session State stored under the request's token gives a map instance key. That key is held until
 * the finally block releases it. The file name and headers are set before SaveAsFileStreamBuilder
 * writes the image body to the response.
 */
package com.obbelio.map.tools.saveas;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;

import java.net.URLEncoder;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.encoding.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DownloadFileAction extends Action {
	
	
	private static final Log log = LogFactory.getLog(FormatSelectionAction.class);
	

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		//Get mapInstanceKey
		String token = request.getParameter("token");
		State state = (State) request.getSession().getAttribute(token);
		String mapInstanceKey = StateUtils.getMapInstanceKey(state);
		
		try {
			//Get the map and the selected format
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, null);
			
			// The parameter looks like "save_as.format.Png". The prefix is stripped and the rest
			// must match an enum constant exactly, or IllegalArgumentException is thrown; a
			// missing parameter fails on the replace call itself.
			SaveAsFormat formatSelected = SaveAsFormat.getByPropertyKey(request.getParameter("formatSelectedPropertyKey"));
	
			//Download file
			ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.saveas.LocalStrings", request.getLocale());
			String fileName = rb.getString("filename.prefix") + mapWrapper.getWorkspace().getTitle() + "." + formatSelected.getExtension();
			
			String userAgent = request.getHeader("User-Agent");
			String encodedFileName = null;
			
			// For a title "My Map" saved as png, these agents get the whole name with spaces
			// turned into underscores and then URL-encoded as UTF-8. Every other agent gets the
			// Base64 of the name's UTF-8 bytes wrapped as "=?UTF-8?B?...?=".
			if(userAgent != null && (userAgent.contains("MSIE") || userAgent.contains("Opera") || userAgent.contains("Safari"))) {
				
		    	// URL-encoded file name for IE, Opera and Safari
		    	encodedFileName = URLEncoder.encode(fileName.replaceAll("[ ]", "_"), "UTF-8");
		    }
		    else {
		    	
		    	// Other browsers: MIME encoded-word (RFC 1342) to allow non-ASCII characters
		    	encodedFileName = "=?UTF-8?B?" + new String(Base64.encode(fileName.getBytes("UTF-8")).getBytes(), "UTF-8") + "?=";
		    }
		    
			// Only the declared content type is rewritten, so "image/png" becomes
			// "application/png"; the encoder further down still receives the original image MIME
			// type.
			response.setContentType(formatSelected.getMimeType().replace("image", "application")); 
			response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFileName + "\";");
			response.setHeader("Cache-Control", "private, must-revalidate");
	
			//File Builder: retrieve stream
			mapWrapper.setAttribute("preferredLocale", request.getSession().getAttribute("preferredLocale"));
			SaveAsFileStreamBuilder.getImageStream(mapWrapper, token, formatSelected.getMimeType(), request, response);
			
			return null; //When we write the stream by ourselves, we must return null as ActionForward
		}
		finally {
			// Runs whether rendering succeeds or throws, so the key obtained before the try is
			// always handed back.
			StateUtils.releaseMapInstanceKey(state, mapInstanceKey);
		}
    }
}

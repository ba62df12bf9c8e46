/*
 * Validates the save-session form before Struts runs the save action, reading name and description
 * directly from request parameters. The name must be non-blank, must not contain any of the
 * characters < > / $ & %, and must be unique, ignoring case, among the sessions of the workspace
 * reached through the map wrapper for the mapInstanceKey parameter. The description must also
 * avoid those characters and be at most 255 characters long. Each failed rule adds its own global
 * message, and any exception adds errors.fail.
 */
package com.obbelio.map.session.ui;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.util.StringUtil;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class SaveSessionInfoForm extends ActionForm {
    private static final Log log = LogFactory.getLog( SaveSessionInfoForm.class );
    
    private String   name;
    private String   description;
    private int      sessionInfoId;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        
        try {
            String   mapInstanceKey = request.getParameter("mapInstanceKey");
    
            MapWrapper mapWrapper = MapStore.getMapWrapper( mapInstanceKey,  request.getSession() );
            // The workspace lookup comes first, so a missing map wrapper throws before any field
            // check and reports only errors.fail.
            String workspaceKey = mapWrapper.getWorkspace().getKey();           
            
            if ( checkEmpty(request.getParameter("name")) ) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("saveSessionInfo.error.noName"));
            }
        	if(checkBadChar(request.getParameter("name"))){
        		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("saveSessionInfo.error.invalidCharName"));
        	}
            // checkBadChar writes its sanitized text into name. The value is saved here and
            // restored after the description check, so the form keeps the sanitized name rather
            // than the sanitized description.
            String savedName = getName();
            if ( checkBadChar(request.getParameter("description")) ) {
                setName(savedName);
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("saveSessionInfo.error.invalidCharDesc"));
            }

            
            // Counts the Java chars of the raw parameter. A description of 256 or more chars adds
            // the too-long message alongside any bad-character message.
            if(request.getParameter("description").length() > 255){
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("saveSessionInfo.error.tooManyCharDesc"));				
			}
            
            if ( checkDuplicateName(request.getParameter("name"), workspaceKey) ) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("saveSessionInfo.error.duplicateName"));
            }
        } catch (Exception e) {
            log.error("",e);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.fail"));
        }
        
        return errors;
    }

	/**
	 * find() reports whether any listed character occurs. On a match, every such character is
	 * replaced by a space and the result is stored as the form name, so "a<b>" becomes "a b ".
	 */
	private boolean checkBadChar( String text ) {
		Pattern pattern = Pattern.compile("[<>/$&%]");
		Matcher matcher = pattern.matcher(text);
		boolean isValid = matcher.find();
		if(isValid){
			setName(matcher.replaceAll(" "));
		}
		return isValid;
    }

    private boolean checkEmpty(String text) {
		return "".equals(text.trim());
	}    
    
    /**
     * A SQLException is logged and leaves duplicate false, so a failed lookup lets the name pass.
     * The loop checks every session rather than stopping at the first match.
     */
    private boolean checkDuplicateName (String name, String workspaceKey) {
        boolean duplicate = false;
        
        try {
            SessionInfo[] sessionInfos = SessionInfoFactory.getSessionInfos( StringUtil.decode(workspaceKey) );
            
            for (int i=0; i<sessionInfos.length; i++) {
                if (name.equalsIgnoreCase(sessionInfos[i].getName())) duplicate = true; 
            }
        } catch (SQLException e) {
        	log.error("",e);
        }
        return duplicate; 
    }
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
	public int getSessionInfoId() {
		return sessionInfoId;
	}
	public void setSessionInfoId(int sessionInfoId) {
		this.sessionInfoId = sessionInfoId;
	}
}

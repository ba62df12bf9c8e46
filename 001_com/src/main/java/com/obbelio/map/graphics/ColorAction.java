/*
 * Contract for color actions. setColor receives the request and a sequence id, and
 * getActionForward then chooses where the request goes.
 */
package com.obbelio.map.graphics;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public interface ColorAction {

    public void setColor(HttpServletRequest request,
                         String sequenceid);
    
    
    /**
     * Both abstract color actions call this after setColor, passing raw request parameters that
     * may be null.
     */
    public ActionForward getActionForward(ActionMapping mapping,                                                                                            
                                          String sequenceid, 
                                          String action, 
                                          String target,
                                          String type) throws UnsupportedEncodingException;
}

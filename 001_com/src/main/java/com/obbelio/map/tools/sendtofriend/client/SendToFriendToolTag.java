/*
 * Exposes an email-map toolbar button to the client by naming its control class and building the
 * object literal it is initialised with, both read from the inherited workspace and map tool info.
 */
package com.obbelio.map.tools.sendtofriend.client;

import com.obbelio.map.tools.AbstractMapTool;
import com.obbelio.map.util.GoogleUtils;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendToFriendToolTag extends AbstractMapTool{

    private static final Log log = LogFactory.getLog(SendToFriendToolTag.class);

    public String getOLControlName() {
        // A null control name withholds the button whenever GoogleUtils reports that static maps
        // are unavailable for a private Google map in this workspace.
        if  (GoogleUtils.staticMapsNotAvailableForPrivateGoogleMap(getWorkspace())){
            return null;
        }else
        return "Obbelio.Control.EmailMapButton";
    }

    public String getOLControlInitObject() {
        // String.valueOf turns a null display class or tooltip into the text null before quoting,
        // while the bundle is inserted unquoted, so it must already be valid JSON.
        return "{'displayClass': "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))+", " +
        		"'title': "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))+", " +
        		"'bundle': "+super.getMapToolInfo().getBundleJSON()+"}";
    }

}

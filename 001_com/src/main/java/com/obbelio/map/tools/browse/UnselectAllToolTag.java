/*
 * Supplies a plain button control whose init object carries a script action. On click, the action
 * marks the base layer as loading and posts the map instance key to the server's unselect
 * endpoint. When the response arrives, it refreshes the layer-control iframe if one exists and
 * redraws the base layer.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnselectAllToolTag extends AbstractMapTool
{
    private final static Log log = LogFactory.getLog(UnselectAllToolTag.class);

    public UnselectAllToolTag()
    {
        super();
    }

    public String getOLControlName()
    {
        return "Obbelio.Control.Generic.SimpleButton";
    }

    public String getOLControlInitObject()
    {
        // tempThis keeps the control for the post callback, where this no longer refers to it.
        // Errors from the iframe refresh are caught and ignored, so the redraw still runs. The
        // action function closes its own brace here, and the object's closing brace is appended
        // below, so any edit must keep braces and commas balanced.
        String sReturn = "{ displayClass: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))+"," +
                         "id: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))+"," +
                         "title: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))+"," +
                         "action: function() {"+
                         "        var tempThis=this;"+
                         "        tempThis.map.kmsBaseLayer.setIsLoading(true);" +
                         "        $j.post(tempThis.map.kmsBaseLayer.state.serverURL+'/ui/custom/navigator/js/browse/unselect.do',"+
                         "            {"+
                         "                mapInstanceKey: tempThis.map.kmsBaseLayer.state.mapInstanceKey"+
                         "            }," +
                         "            function(data) {"+
                         "                if (tempThis.map.layerControlIframe)  try { tempThis.map.layerControlIframe.refresh();; } catch (ex) {} "+
                         "                tempThis.map.kmsBaseLayer.redraw();"+
                         "            }"+
                         "        );" +
                         "    }";
        sReturn += " }";
        return sReturn;
    }
}

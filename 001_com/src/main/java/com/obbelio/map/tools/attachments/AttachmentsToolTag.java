/*
 * Defines a map toolbar button that opens the attachments page in a 780 by 550 popup window; the
 * two overrides supply the client control class and the text of its configuration object.
 */
package com.obbelio.map.tools.attachments;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttachmentsToolTag extends AbstractMapTool {
    /** Logger */
    final private static Log log = LogFactory.getLog(AttachmentsToolTag.class);

    /** {@inheritDoc} */
    @Override
    public String getOLControlName() {
        return "Obbelio.Control.Generic.SimpleButton";
    }

    /** {@inheritDoc} */
    @Override
    public String getOLControlInitObject() {
        // String.valueOf turns a null info value into the text "null", and JSONUtils.quote wraps
        // and escapes each value so it is a valid string literal in the generated script.
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("title: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ")
                .append("displayClass: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).append(", ")
                .append("id: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append(", ")
                .append("windowsParams: 'menubar=no,resizable,scrollbars,width=780,height=550', ")
                .append("url: baseHREF+'ui/base/pub/edit/attachments/Attachments.jsp', ")
                .append("addParam: true")
                .append("}");

        return sb.toString();
    }
}

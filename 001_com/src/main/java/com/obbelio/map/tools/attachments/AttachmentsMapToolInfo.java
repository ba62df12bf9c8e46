/*
 * Describes the attachments tool: its resource bundle, icon and name, that it is offered only in
 * the advanced navigator on the "tools" toolbar, and that AttachmentsToolTag renders it.
 */
package com.obbelio.map.tools.attachments;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class AttachmentsMapToolInfo extends AbstractMapToolInfo {
    /**
     * Constructor
     */
    public AttachmentsMapToolInfo() {
        super();
        bundleName = "com.obbelio.map.tools.attachments.attachments";
        iconPath = "js/openlayers/skin/base/images/tools/attachments.gif";
        name = "attachments";
        canBeUsedInBaseNavigator = false;
        canBeUsedInAdvancedNavigator = true;
        toolbar = "tools";
    }

    @Override
    public Class getMapToolClass() {
        return AttachmentsToolTag.class;
    }
}

/*
 * Describes the send-to-friend map tool for the map framework: its message bundle, icon, name,
 * toolbar and which navigators may show it. getMapToolClass names the tag class that renders it on
 * the client.
 */
package com.obbelio.map.tools.sendtofriend.client;

import com.obbelio.map.tools.AbstractMapToolInfo;
import com.obbelio.map.tools.sendtofriend.SendToFriendMapToolCustomizer;
import com.obbelio.util.Tools;

public class SendToFriendMapToolInfo extends AbstractMapToolInfo {

    public SendToFriendMapToolInfo() {
        bundleName = "com.obbelio.map.tools.sendtofriend.client.sendtofriend";
        iconPath = "js/openlayers/skin/base/images/tools/sendtofriend.gif";
        // The customizer is assigned only when the global "sendtofriend.mailhost" setting is
        // absent; otherwise this constructor leaves customizerClass unassigned.
        if (Tools.getString("sendtofriend.mailhost") == null)
            customizerClass = SendToFriendMapToolCustomizer.class;
        name = "sendtofriend";
        canBeUsedInBaseNavigator = true;
        canBeUsedInAdvancedNavigator = true;
        toolbar = "tools";
        stateFull = false;
    }

    public Class getMapToolClass() {
        return SendToFriendToolTag.class;
    }
}

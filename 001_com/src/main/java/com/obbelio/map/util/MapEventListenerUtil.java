/*
 * Adds a listener class name to a workspace's mapEventListeners property, which is a list of class
 * names separated by commas or spaces. setListener looks the workspace up by key and saves its
 * properties afterwards. setTransientListener only changes the workspace in memory. Both log
 * failures wrapped in MapException instead of throwing them.
 */
package com.obbelio.map.util;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MapEventListenerUtil {

    private static final Log log = LogFactory.getLog(MapEventListenerUtil.class);

    public static void setListener(String workspaceKey, Class clazz) {
        try {
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            modifyWorkspaceProperty(workspace, clazz);
            workspace.saveProperties();
        } catch (Exception e) {
            log.error(new MapException(workspaceKey, e));
        }
    }


    public static void setTransientListener(Workspace workspace, Class clazz) {
        try {
            modifyWorkspaceProperty(workspace, clazz);
        } catch (Exception e) {
            log.error(new MapException(workspace.getKey(), e));
        }
    }

    public static void modifyWorkspaceProperty(Workspace workspace, Class clazz) throws Exception {
        String listenerString = clazz.getName();
        String mapEventListeners = workspace.getProperty("mapEventListeners");
        // A missing property and the literal text "null" both count as empty.
        if (mapEventListeners == null || mapEventListeners.equals("null")) {
            workspace.setProperty("mapEventListeners", listenerString);
        } else {
            // Rebuilds the list with commas; e.g. "a.B c.D" plus e.F becomes "a.B,c.D,e.F", while
            // a class already listed leaves the property untouched.
            StringTokenizer mapEventListenersTokens = new StringTokenizer(mapEventListeners.trim(), " ,");
            StringBuffer sb = new StringBuffer();
            while (mapEventListenersTokens.hasMoreTokens()) {
                String listenerToken = mapEventListenersTokens.nextToken().trim();
                if (listenerToken.equals(listenerString))
                    return;  //class being added is already in the property!
                sb.append(listenerToken + ",");
            }
            sb.append(listenerString);
            workspace.setProperty("mapEventListeners", sb.toString());
        }
    }





}

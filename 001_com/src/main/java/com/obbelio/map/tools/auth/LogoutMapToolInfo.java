/*
 * Describes the logout tool, named "logout", which shares the auth resource bundle. It is offered
 * only in the advanced navigator's "tools" toolbar, and LogoutToolTag renders it.
 */
package com.obbelio.map.tools.auth;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * Logout MapToolInfo
 */
public class LogoutMapToolInfo extends AbstractMapToolInfo {
  public LogoutMapToolInfo() {
    super();
    bundleName = "com.obbelio.map.tools.auth.LocalStrings";
    iconPath = "js/openlayers/skin/base/images/tools/login.gif";
    name = "logout";
    canBeUsedInBaseNavigator = false;
    canBeUsedInAdvancedNavigator = true;
    toolbar = "tools";
  }

  @Override
  public Class getMapToolClass() {
    return LogoutToolTag.class;
  }
}

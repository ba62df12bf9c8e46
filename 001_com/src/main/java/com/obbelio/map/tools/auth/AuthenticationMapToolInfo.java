/*
 * Describes the login tool, named "login", with the auth resource bundle. It is offered only in
 * the advanced navigator on the "tools" toolbar and is rendered by AuthenticationToolTag.
 */
package com.obbelio.map.tools.auth;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * Authentication info.
 */
public class AuthenticationMapToolInfo extends AbstractMapToolInfo {
  public AuthenticationMapToolInfo() {
    super();
    bundleName = "com.obbelio.map.tools.auth.LocalStrings";
    iconPath = "js/openlayers/skin/base/images/tools/logout.gif";
    name = "login";
    canBeUsedInBaseNavigator = false;
    canBeUsedInAdvancedNavigator = true;
    toolbar = "tools";
  }

  @Override
  public Class getMapToolClass() {
    return AuthenticationToolTag.class;
  }
}

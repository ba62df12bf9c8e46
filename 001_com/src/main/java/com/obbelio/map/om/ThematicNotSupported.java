/*
 * Placeholder theme layer that keeps the raw declaration text of a theme it cannot model. It
 * reports a null theme type and uses its class name as its theme name.
 */
package com.obbelio.map.om;

import java.util.Locale;

public class ThematicNotSupported extends AbstractThemeLayer {

  private String declaration = null;

  public ThematicNotSupported(String declaration) {
    this.declaration = declaration;
  }

  public void setDeclaration(String declaration) {
    this.declaration = declaration;
  }

  public String getDeclaration() {
    return declaration;
  }

  public String getThemeType() {
    return null;
  }

  @Override
  public String createThemeName(Locale locale, Workspace workspace) {
    return this.getClass().getName();
  }

}

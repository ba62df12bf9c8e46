/*
 * A theme layer for a selection. It carries a query string and takes its name from a localized
 * resource entry.
 */
package com.obbelio.map.om;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Represents a selection.
 * @see ThemeLayer
 */
public class SelectionTheme extends AbstractThemeLayer {

  /** The query for defining the selection */
  private String Query;


  // ------------------------------------------------------------------------

  /** @see LayerInterface#createThemeName */
  public String createThemeName(Locale locale, Workspace workspace) {
    // The name is computed once and cached, so a later call with another locale returns the first
    // name.
    if (themeName == null) {
      if (locale == null)
        locale = getDefaultLocale();
      // The cast requires the bundle to be loaded from a properties file; a class-based bundle
      // would fail the cast.
      PropertyResourceBundle prb =
          (PropertyResourceBundle) ResourceBundle.getBundle("com.obbelio.map.tools.browse.server.browseTable", locale);
      themeName = prb.getString("selection");
    }
    return themeName;
  }

  // ------------------------------------------------------------------------

  public String getQuery(){
    return Query;
  }

  // ------------------------------------------------------------------------

  public void setQuery(String Query){
    this.Query=Query;
  }

  // ------------------------------------------------------------------------

}

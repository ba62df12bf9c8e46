/*
 * A bar chart symbol theme that holds stacking, normalization, bar width and unit, and a frame
 * brush. It builds its display name from its theme columns and a localized message pattern.
 */
package com.obbelio.map.om;

import com.obbelio.map.tools.display.ToolConfig;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public class BarChartTheme extends SymbolTheme {
  private boolean stacked;
  private boolean normalized;
  private Brush frameBrush;
  private double width;
  private String widthUnit;
  
  
  public boolean getStacked() {
    return stacked;
  }

  public void setStacked(boolean stacked) {
    this.stacked = stacked;
  }

  public boolean getNormalized() {
    return normalized;
  }

  public void setNormalized(boolean normalized) {
    this.normalized = normalized;
  }
  
  public double getWidth() {
    return width;
  }
  
  public void setWidth(double width) {
    this.width = width;
  }
  
  public String getWidthUnit() {
    return widthUnit;
  }
  
  public void setWidthUnit(String unit) {
    this.widthUnit = unit;
  }

  public void setBrush(Brush brush) {
  }

  public Brush getFrameBrush() {
    return frameBrush;
  }

  public void setFrameBrush(Brush brush) {
    frameBrush = brush;
  }

  /**
   * A null locale falls back to the default locale. The name is built from the theme columns
   * joined by commas, where a non-empty alias from ToolConfig replaces a column name when a
   * workspace is given. It is then formatted with the "layer.prefix.barchart" pattern. For
   * example, columns POP and AREA with the alias "Population" for POP give "Population,AREA".
   */
  public String createThemeName(Locale locale, Workspace workspace) {
    if(locale==null) {
      locale = getDefaultLocale();
    }
		
		LayerInterface parent = getParent();
		  
		// The parent layer must be set, since its id is read even when no workspace is given.
		int layerID = parent.getLayerID();
		  
		StringBuffer sb = new StringBuffer();

    for(Enumeration e = getThemeColumns();e.hasMoreElements();) {
			String column = (String)e.nextElement();
			String alias = null;
			
			if(workspace != null) {
				alias = ToolConfig.getAlias(column, layerID, workspace);
			}
      
			if( (alias != null) && (alias.length() > 0)) column = alias;
			
            sb.append(column);
			sb.append(',');
        }

		// Drops the trailing comma. This needs at least one theme column, because with none
		// setLength(-1) throws.
		sb.setLength(sb.length() - 1);

        ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString",locale);
	      
		return MessageFormat.format(rb.getString("layer.prefix.barchart"),sb.toString());
  }
}

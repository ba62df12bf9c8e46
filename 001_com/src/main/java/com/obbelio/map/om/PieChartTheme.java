/*
 * Adds pie chart settings to SymbolTheme: a half-pie flag, an angle and a counter flag. It also
 * builds a localized theme name from the theme's columns.
 */
package com.obbelio.map.om;

import com.obbelio.map.tools.display.ToolConfig;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public class PieChartTheme extends SymbolTheme
{
	private boolean half;
	private int angle;
	private boolean counter;
	
	public boolean getHalf(){
		return half;
	}
	
	public void setHalf(boolean half){
		this.half = half;
	}
	public void setAngle(int angle){
		this.angle = angle;
	}
	
  	public int getAngle(){
  		return angle;
  	}

  	public void setCounter(boolean counter) {
  		this.counter = counter;
  	}
  	
  	public boolean getCounter() {
  		return counter;
  	}
  	
  	/**
  	 * Each column is replaced by its workspace alias when that alias is non-empty. The columns are
  	 * joined with commas and fill the "layer.prefix.piechart" pattern, so POP and AREA with no
  	 * aliases give "POP,AREA".
  	 */
  	public String createThemeName(Locale locale, Workspace workspace) 
  	{
		if (locale == null)
			locale = getDefaultLocale();
		LayerInterface parent = this.getParent();
		int layerID = parent.getLayerID();
		StringBuffer sb = new StringBuffer();
		Enumeration e = this.getThemeColumns();
		while (e.hasMoreElements())
		{    
		    String column = (String) e.nextElement();
            String alias = null;
            if (workspace != null)
            		alias = ToolConfig.getAlias(column, layerID, workspace);
            if (alias != null && alias.length() > 0)
        			column = alias;
			sb.append(column);
			sb.append(',');
		}
		// Drops the trailing comma; with no theme columns the buffer is empty and setLength(-1)
		// throws.
		sb.setLength(sb.length()-1);
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString", locale);
		return MessageFormat.format(rb.getString("layer.prefix.piechart"), sb.toString());
	}
  	
}

package com.obbelio.map.om;

import com.obbelio.map.tools.display.ToolConfig;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A declaration for a theme displaying the range of values for a column.
 * @element-type Range
 */
public class RangedTheme extends AbstractThemeLayer {

  private int spreadBy;
  private String apply;
  private VisualDescription visualDescription;
  private VisualDescription defaultVisualDescription;
  private RangesSet ranges;
  static final long serialVersionUID = 2530771400227892460L;
  private Vector legendElements = new Vector();

  private transient boolean beenSet = false;
  private int others = 0;
  private boolean isVisible = true; //Default visibility
  /**
   * These transient fields come back as 0 after deserialization, not as the -1, -1 and 1 set by
   * the initializers.
   */
  private transient double maxValue = 0;
  private transient double roundBy = -1;
  private transient int distribution = -1;
  private transient int totalFeature = 1;

  private String use;
  private VisualDescription useVisualDescription;
  

  @Override
  /** Gets the theme name 
   * It is the localized prefix formatted with the column alias, or the column name when there is no alias */
  public String createThemeName(Locale locale, Workspace workspace) {
	  // A null locale falls back to the default one. The prefix is a MessageFormat pattern that
	  // receives the alias or column name as its only argument.
	  if( locale == null )
		  locale = getDefaultLocale();
	  ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString",locale);
	  String prefix = rb.getString("layer.prefix.rangedTheme");
	  LayerInterface parent = getParent();
	  String columName = getThemeColumn();
	  // The parent must be set. The alias lookup is skipped without a workspace, and an empty
	  // alias counts as none.
	  int layerID= parent.getLayerID();
	  String alias=null;
	  if( workspace != null)
		  alias=ToolConfig.getAlias( columName, layerID, workspace);
	  
	  if( alias!= null && alias.length()>0 )
		  columName = alias;
	  
	  MessageFormat mf = new MessageFormat(prefix);
	  Object testArgs[] = {columName};
	  return mf.format(testArgs);
  }
  

  /**
   * Gets the apply attribute of the RangedTheme object
   */
  public String getApply() {
    return this.apply;
  }

  /**
   * Sets the apply attribute of the RangedTheme object
   */
  public void setApply(String apply) {
    this.apply = apply;
  }


  /**
   * Sets the spreadBy attribute of the RangedTheme object
   */
  public void setSpreadBy(int spreadBy) {
    this.spreadBy = spreadBy;
  }

  /**
   * Sets the visualDescription attribute of the RangedTheme object
   */
  public void setVisualDescription(VisualDescription visualDescription) {
    this.visualDescription = visualDescription;
  }

  /**
   * Gets the spreadBy attribute of the RangedTheme object
   */
  public int getSpreadBy() {
    return spreadBy;
  }

  /**
   * Gets the ranges attribute of the RangedTheme object
   */

  public RangesSet getRanges() {
    return ranges;
  }

  /**
   * Gets the defaultVisualDescription attribute of the RangedTheme object
   * The default visual description for the defined RangedTheme
   */
  public VisualDescription getDefaultVisualDescription() {
    return defaultVisualDescription;
  }

  /**
   * Gets the visualDescription attribute of the RangedTheme object
   */
  public VisualDescription getVisualDescription() {
    return visualDescription;
  }

  /**
   * Defines the default visual description for the defined RangedTheme
   */
  public void setDefaultVisualDescription(VisualDescription descr) {
    defaultVisualDescription = descr;
  }

  /**
   * Returns whether the value in parameter is the upper bound of a range.
   * @param value   the value that is tested
   * @return  true if <code>value</code> is an upperbound, false otherwise.
   */
  public boolean isUpperBound(double value) {
    // The comparison is exact on doubles, so a computed 0.1+0.2 does not match a bound of 0.3.
    RangeElement[] range = ranges.getRangeElements();
    for(int i=0;i<range.length;i++) {
      if(range[i].getMaximalValue()==value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the rangeVector attribute of the RangedTheme object
   */
  public void setRangeVector(RangesSet ranges) {
    this.ranges = ranges;
  }

  /**
   * constant for spreadBy attribute
   * <br> 0 if none
   * <br> 1 if color
   * <br> 2 if size
   */
  private int spreadConstant(String constant) {
    // The match is trimmed and case-sensitive. Unknown strings map to 0, as "none" does, and a
    // null throws.
    constant = constant.trim();
    if (constant.equals("none")) {
      return 0;
    } else if (constant.equals("color")) {
      return 1;
    } else if (constant.equals("size")) {
      return 2;
    } else {
      return 0;
    }
  }

  public double getMaxValue() {
    return maxValue;
  }

  public void setMaxValue(double maxValue) {
    this.maxValue=maxValue;
  }
  public void setRoundBy(double value) {
    this.roundBy=value;
  }
  public double getRoundBy() {
    return roundBy;
  }
  public void setDistribution(int dist) {
    this.distribution=dist;
  }
  public int getDistribution() {
    return distribution;
  }

  public void setTotalFeature(int total){
    this.totalFeature=total;
  }
  public int getTotalFeature(){
    return totalFeature;
  }
  
  public Object clone()
  throws CloneNotSupportedException
  {
    // Besides the default visual description, only the ranges, legend and zoom range are replaced
    // by copies here; ranges and legend must not be null.
    RangedTheme clone = (RangedTheme)super.clone();
    VisualDescription vd = getDefaultVisualDescription();
    if( vd != null ){
      clone.defaultVisualDescription = (VisualDescription)defaultVisualDescription.clone();
    }
    else {
      clone.defaultVisualDescription = null;
    }
    clone.setRangeVector( (RangesSet)ranges.clone() );
    clone.legend =(Legend)legend.clone();
    if( zoomRange != null )
      clone.zoomRange = (ZoomRange)zoomRange.clone();
    else 
      clone.zoomRange = null;

    return clone;
  }

public String getUse() {
	return use;
}

public void setUse(String use) {
	this.use = use;
}

public VisualDescription getUseVisualDescription() {
	return useVisualDescription;
}

public void setUseVisualDescription(VisualDescription useVisualDescription) {
	this.useVisualDescription = useVisualDescription;
}


}

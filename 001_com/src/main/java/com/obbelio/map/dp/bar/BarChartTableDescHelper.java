package com.obbelio.map.dp.bar;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.graphics.Rendition;

import java.util.List;

/**
 * Holds bar chart settings paired with the wrapped table description and data provider helper of
 * the underlying layer. Every TableDescHelper method delegates to the wrapped description.
 */
public class BarChartTableDescHelper implements TableDescHelper
{
  
	TableDescHelper tableDesc = null;
	DataProviderHelper dataProviderHelper = null;

	Rendition rendition = null;

	/**
	 * Until set, the booleans are false, the doubles 0.0, and the strings and lists null.
	 */
	boolean normalized;

    /**
     * @return the normalized
     */
    public boolean getNormalized() 
    {
      return normalized;
    }

    /**
     * @param normalized the normalized to set
     */
    public void setNormalized(boolean normalized) 
    {
      this.normalized = normalized;
    }

    boolean stacked;

    /**
     * @return the stacked
     */
    public boolean getStacked() 
    {
      return stacked;
    }

    /**
     * Names for varySizeBy values. setVarySizeBy does not check against them, so any string read
     * from XML is kept.
     */
    public static final String VARY_SIZE_BY_LOG = "log";
    public static final String VARY_SIZE_BY_SQRT = "sqrt";
    public static final String VARY_SIZE_BY_CONST = "const";

    /**
     * @param stacked the stacked to set
     */
    public void setStacked(boolean stacked) 
    {
      this.stacked = stacked;
    }

    boolean stackedFixed;


    /**
     * @return the stackedFixed
     */
    public boolean getStackedFixed() 
    {
      return stackedFixed;
    }



    /**
     * @param stackedFixed the stackedFixed to set
     */
    public void setStackedFixed(boolean stackedFixed) 
    {
      this.stackedFixed = stackedFixed;
    }



    /**
     * No range is checked, so zero or negative sizes are stored as given.
     */
    double chartSize;


    /**
     * @return the chartSize
     */
    public double getChartSize() 
    {
      return chartSize;
    }



    /**
     * @param chartSize the chartSize to set
     */
    public void setChartSize(double chartSize) 
    {
      this.chartSize = chartSize;
    }



    String chartSizeUnit;

    /**
     * @return the chartSizeUnit
     */
    public String getChartSizeUnit() 
    {
      return chartSizeUnit;
    }



    /**
     * @param chartSizeUnit the chartSizeUnit to set
     */
    public void setChartSizeUnit(String chartSizeUnit) 
    {
      this.chartSizeUnit = chartSizeUnit;
    }



    double atValue;


    /**
     * @return the atValue
     */
    public double getAtValue() 
    {
      return atValue;
    }



    /**
     * @param atValue the atValue to set
     */
    public void setAtValue(double atValue) 
    {
      this.atValue = atValue;
    }



    String varySizeBy;


    /**
     * @return the varySizeBy
     */
    public String getVarySizeBy() 
    {
      return varySizeBy;
    }



    /**
     * @param varySizeBy the varySizeBy to set
     */
    public void setVarySizeBy(String varySizeBy) 
    {
      this.varySizeBy = varySizeBy;
    }



    /**
     * When null, this attribute is left out of the written BarChart element.
     */
    String borderPenStyle;


    /**
     * @return the borderPenStyle
     */
    public String getBorderPenStyle() 
    {
      return borderPenStyle;
    }



    /**
     * @param borderPenStyle the borderPenStyle to set
     */
    public void setBorderPenStyle(String borderPenStyle) 
    {
      this.borderPenStyle = borderPenStyle;
    }



    String frameBrushStyle;


    /**
     * @return the frameBrushStyle
     */
    public String getFrameBrushStyle() 
    {
      return frameBrushStyle;
    }



    /**
     * @param frameBrushStyle the frameBrushStyle to set
     */
    public void setFrameBrushStyle(String frameBrushStyle) 
    {
      this.frameBrushStyle = frameBrushStyle;
    }
 
  /**
   * The width of the column.
   */
  double width;
    

  /**
   * @return the width
   */
  public double getWidth() 
  {
    return width;
  }



  /**
   * @param width the width to set
   */
  public void setWidth(double width) 
  {
    this.width = width;
  }


  
  /**
   * One of the supported width units.
   */
  String widthUnit;


  
  /**
   * @return the widthUnit
   */
  public String getWidthUnit() 
  {
    return widthUnit;
  }



/**
 * @param widthUnit the widthUnit to set
 */
public void setWidthUnit(String widthUnit) 
{
  this.widthUnit = widthUnit;
}



  /**
   * The position of the chart.
   */
  String position;

  /**
   * @return the position
   */
  public String getPosition() 
  {
    return position;
  }



  /**
   * @param position the position to set
   */
  public void setPosition(String position) 
  {
    this.position = position;
  }

    
  /**
   * Holds the list of columns to be displayed.
   */
  List columnList;

  /**
   * List of columns.
   * @return the columnList
   */
  public List getColumnList() 
  {
    return columnList;
  }



  /**
   * list of columns.
   * @param columnList the List of columns to be displayed
   */
  public void setColumnList(List columnList) 
  {
    // Stores the caller's list itself, not a copy, so later changes to it show here. The XML
    // writer needs it non-null and holding only Strings.
    this.columnList = columnList;
  }

  
  /**
   * List of brush styles.
   */
  List brushStyleList;
  
  
  
  /**
   * @return the brushStyleList
   */
  public List getBrushStyleList() 
  {
    // Returns the stored list itself. The XML writer needs it non-null.
    return brushStyleList;
  }



  /**
   * List of brush styles.
   * @param brushStyleList
   */
  public void setBrushStyleList(List brushStyleList) 
  {
    this.brushStyleList = brushStyleList;
  }

  
  /**
   * tableDesc must be non-null, because every delegating getter below dereferences it.
   */
  public BarChartTableDescHelper(DataProviderHelper dataProviderHelper, TableDescHelper tableDesc)
	{
	  this.tableDesc = tableDesc;
	  this.dataProviderHelper = dataProviderHelper;
	}
  
  
  /**
   * Lists are kept by reference, as in their setters.
   */
  public BarChartTableDescHelper(DataProviderHelper dataProviderHelper,
				 TableDescHelper tableDesc,
				 boolean normalized,
				 boolean stacked,
				 boolean stackedFixed,
				 double chartSize,
				 String chartSizeUnit,
				 double atValue,
				 String varySizeBy,
				 String borderPenStyle,
				 String frameBrushStyle,    
				 double width,
				 String widthUnit,
				 String position,
				 List columnList,
				 List brushStyleList
				 )
{
  this(dataProviderHelper, tableDesc);
  this.normalized = normalized;
  this.stacked = stacked;
  this.stackedFixed = stackedFixed;
  this.chartSize = chartSize;
  this.chartSizeUnit = chartSizeUnit;
  this.atValue = atValue;
  this.varySizeBy = varySizeBy;
  this.borderPenStyle = borderPenStyle;
  this.frameBrushStyle = frameBrushStyle;
  this.width = width;
  this.widthUnit = widthUnit;
  this.position = position;
  this.columnList = columnList;
  this.brushStyleList = brushStyleList;
}


/**
 * Returns the wrapped description, which the XML handler passes to the inner protocol's handler
 * when writing the query.
 */
public TableDescHelper getTableDescHelper()
  {
    return tableDesc;
  }

public DataProviderHelper getDataProviderHelper()
  {
    return dataProviderHelper;
  }



/**
 * Spatial and key information comes entirely from the wrapped description; the bar chart adds
 * none.
 */
public CoordSys getCoordSys()
  {
    return tableDesc.getCoordSys();
  }


public String getLabelRenditionColumn()
  {
    return tableDesc.getLabelRenditionColumn();
  }


public RenditionType getLabelRenditionColumnType()
  {
    return tableDesc.getLabelRenditionColumnType();
  }

public String[] getPrimaryKeyColumns()
  {
    return tableDesc.getPrimaryKeyColumns();
  }
  

public String getRenditionColumn()
  {
    return tableDesc.getRenditionColumn();
  }

public RenditionType getRenditionType()
  {
    return tableDesc.getRenditionType();
  }
  


public String getSpatialColumn()
  {
    return tableDesc.getSpatialColumn();
  }


public String getTableName()
  {
    return tableDesc.getTableName();
  }

}

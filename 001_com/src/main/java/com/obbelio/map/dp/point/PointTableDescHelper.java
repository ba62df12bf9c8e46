/*
 * Describes a point layer by holding the proxied table's descriptor, the proxied provider helper
 * and a point style. Every TableDescHelper getter delegates to the proxied descriptor, so the
 * layer reports the source table's name, coordinate system and columns. Only getRendition is
 * answered locally; when no style is given it uses a shared default.
 */
package com.obbelio.map.dp.point;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;

import java.awt.Color;

public class PointTableDescHelper implements TableDescHelper {

  /**
   * Built once and shared by every instance created without a style, so changing it with setValue
   * affects all of those instances.
   */
  static final Rendition DEFAULT_RENDITION;
  static {
    DEFAULT_RENDITION = new RenditionImpl();
    // Set the defaults
    DEFAULT_RENDITION.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
    String pointString = "#";
    DEFAULT_RENDITION.setValue(Rendition.SYMBOL_STRING, pointString);
    DEFAULT_RENDITION.setValue(Rendition.FONT_FAMILY, "MapInfo Cartographic");
    DEFAULT_RENDITION.setValue(Rendition.SYMBOL_FOREGROUND, Color.blue);
  }

  private TableDescHelper tableDesc = null;
  private DataProviderHelper dataProviderHelper = null;
  private Rendition rendition = null;

  /**
   * Create using default rendition
   */
  public PointTableDescHelper(DataProviderHelper dph, TableDescHelper tdh) {
    // Same as passing DEFAULT_RENDITION explicitly.
    this(dph, tdh, DEFAULT_RENDITION);
  }

  public PointTableDescHelper(DataProviderHelper dph, TableDescHelper tdh, Rendition rendition) {
    this.tableDesc = tdh;
    this.dataProviderHelper = dph;
    this.rendition = rendition;
    // Replacing null here means getRendition never returns null.
    if (this.rendition == null) {
      this.rendition = DEFAULT_RENDITION;
    }
  }

  public TableDescHelper getTableDescHelper() {
    return this.tableDesc;
  }

  public DataProviderHelper getDataProviderHelper() {
    return this.dataProviderHelper;
  }
    /**
      * @see com.zalberio.dp.TableDescHelper#getCoordSys()
      */
  public CoordSys getCoordSys() {
    // This and the other delegating getters need a non-null proxied descriptor; the constructors
    // do not check for one.
    return tableDesc.getCoordSys();
    }

    /**
      * @see com.zalberio.dp.TableDescHelper#getLabelRenditionColumn()
      */
  public String getLabelRenditionColumn() {
    return tableDesc.getLabelRenditionColumn();
    }

    /**
      * @see com.zalberio.dp.TableDescHelper#getLabelRenditionColumnType()
      */
  public RenditionType getLabelRenditionColumnType() {
    return tableDesc.getLabelRenditionColumnType();
    }

    /**
      * @see com.zalberio.dp.TableDescHelper#getPrimaryKeyColumns()
      */
  public String[] getPrimaryKeyColumns() {
    return tableDesc.getPrimaryKeyColumns();
    }

    /**
      * @see com.zalberio.dp.TableDescHelper#getRenditionColumn()
      */
  public String getRenditionColumn() {
    return tableDesc.getRenditionColumn();
    }

    /**
      * @see com.zalberio.dp.TableDescHelper#getRenditionType()
      */
  public RenditionType getRenditionType() {
    return tableDesc.getRenditionType();
    }

    /**
      * @see com.zalberio.dp.TableDescHelper#getSpatialColumn()
      */
  public String getSpatialColumn() {
    return tableDesc.getSpatialColumn();
    }

    /**
      * @see com.zalberio.dp.TableDescHelper#getTableName()
      */
  public String getTableName() {
    return tableDesc.getTableName();
    }

  /**
   * Returns the held instance; PointFeatureImpl asks it for getCopy() once per feature.
   */
  public Rendition getRendition() {
    return rendition;
  }
}

package com.obbelio.map.om;

import java.io.File;
import java.io.IOException;

/**
 * Represents a raster table.
 * @see AbstractTable
 */
public class RasterTable extends MITABTable {

  /**
   * Returns the geocoding coordinates of the image.
   * @return  RasterGeocodingCoordinates
   */
  public RasterGeocodingCoordinates getRasterGeocodingCoordinates() {
    return getMapInfoTable().getRasterGeocodingCoordinates();
  }


  public File[] getAllFileDependencies() throws IOException {
    // The image file named in the table is resolved against the table file's directory.
    return new File[] {
		  getFile(),
		  new File(getFile().getParent(), getMapInfoTable().getSpecifiedFilePath())
    };
  }

  /**
   * Returns the coordinate system definition of the underlying table.
   */
  public String getCoordSysDefinition(){
	  return getMapInfoTable().getCoordSysDefinition();
  }

}

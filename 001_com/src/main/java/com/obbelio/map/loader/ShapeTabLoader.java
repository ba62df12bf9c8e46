package com.obbelio.map.loader;

import com.obbelio.map.om.ShapeTable;
import com.obbelio.map.om.Table;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.io.FilenameFilter;

/**
 * .tab Shape Loader.
 */
public class ShapeTabLoader implements TabLoader {

	private ShapeTable shapeTable;

	/**
	 * Constructor.
	 */
	public ShapeTabLoader(Table shapeTable) {
		this.shapeTable = (ShapeTable) shapeTable;
	}

	/**
	 * Loads the .tab file into MapJ.
	 * @see com.obbelio.map.loader.TabLoader#load(com.zalberio.mapj.MapJ, java.lang.String)
	 */
	@Override
	public FeatureLayer load(MapJ mapj, String name) throws Exception {
		//Retrieve the shp file
		File file = extractFile(shapeTable);
		if(!file.exists()){
			//Look for a file with the same name, ignoring case
			final File tempFile = file;
			File[] files =file.getParentFile().listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.equalsIgnoreCase(tempFile.getName())) {
						return true;
					}
					return false;
				}
			});
			//accurate matching
			if(files!=null && files.length==1){
				file=files[0];
			}
		}
		//Retrieve the projection
		String clause = shapeTable.getMetadata().get("\\Spatial Reference\\Geographic\\Projection\\Clause");

		if(clause!=null && !clause.equals("")){
			//Build the coordinates system.
			clause =Tools.replace(clause,"\"\"","\""); 
			TableDescHelper tdHelper =
				new ShapeTableDescHelper(
					file.getName(),
					CoordSys.createFromMapBasic(clause),
					shapeTable.getTypeCharSet());
			DataProviderHelper dpHelper =
				new ShapeDataProviderHelper(file.getParentFile().getCanonicalPath());
			LocalDataProviderRef ref = new LocalDataProviderRef(dpHelper);
	
			//Build the data provider
			return (FeatureLayer) mapj.getLayers().insertLayer(ref, tdHelper, 0, name);
		}else{
			throw new Exception("No projection clause specified in the .tab of the shapefile : "+shapeTable.getFile());
		}
	}

	/**
	 * Find the shapefile among the file dependencies of the table.
	 * @param shapeTable
	 * @return A shapefile
	 * @throws Exception
	 */
	private File extractFile(ShapeTable shapeTable) throws Exception {
		File[] files = shapeTable.getAllFileDependencies();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().toLowerCase().endsWith(".shp")) {
				return files[i];
			}
		}
		throw new Exception("No .shp file found for : " + shapeTable.getFile());
	}

}

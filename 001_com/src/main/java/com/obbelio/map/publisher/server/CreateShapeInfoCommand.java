/*
 * Builds a MapInfoTable that describes a shapefile. The caller sets the shapefile, charset and
 * projection, and execute refuses to run until all three are set. execute then fills in the fixed
 * and chosen charsets, the type, hierarchical metadata with default styles, and one field per
 * dBASE column read from the file. The result is read through getMapInfoTable.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.servlets.Command;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.shape.ShapeDataProviderHelper;
import com.zalberio.dp.shape.ShapeTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.util.ResourceBundle;

import uk.ac.leeds.ccg.dbffile.DbfFieldDef;
import uk.ac.leeds.ccg.dbffile.DbfFile;

public class CreateShapeInfoCommand implements Command {

	/**
	 * shapefile, charset and projection must all be non-null before execute. table stays null
	 * until execute runs.
	 */
	private File shapefile = null;
	private String charset = null;
	private String projection = null;
	private MapInfoTable table = null;

	/**
	 * Maps charset names to the values stored in the table. getString throws
	 * MissingResourceException for a name not in the bundle, which includes the charset field.
	 */
	private ResourceBundle rb =
		ResourceBundle.getBundle("com.obbelio.map.parser.wor.MapInfoCharset");

	public void execute() throws Exception {
		if (isReadyToCallExecute() == false) {
			throw new Exception("Command not ready");
		}
		// Each execute builds a new table and replaces any earlier one.
		table = new MapInfoTable();
		// The table charset is always WindowsLatin1. Only the type charset follows the charset
		// field.
		table.setCharset(rb.getString("WindowsLatin1"));
		table.setCharsetName("WindowsLatin1");
		
		table.setTypeCharset(rb.getString(charset));
		table.setTypeCharsetName(charset);
		table.setType("SHAPEFILE");
		// Metadata keys are backslash paths, and each parent key is added with an empty value
		// before its children. The projection clause is stored exactly as given.
		table.getMetadata().add("\\IsReadOnly", "FALSE");
		table.getMetadata().add("\\Shapefile", "");
		table.getMetadata().add("\\Shapefile\\PersistentCache", "FALSE");
		table.getMetadata().add("\\Spatial Reference", "");
		table.getMetadata().add("\\Spatial Reference\\Geographic", "");
		table.getMetadata().add("\\Spatial Reference\\Geographic\\Projection", "");
		table.getMetadata().add(
			"\\Spatial Reference\\Geographic\\Projection\\Clause",
			projection);

		table.getMetadata().add("\\DefaultStyles", "");
		table.getMetadata().add("\\DefaultStyles\\Pen", "");
		table.getMetadata().add("\\DefaultStyles\\Pen\\LineWidth", "1");
		table.getMetadata().add("\\DefaultStyles\\Pen\\LineStyle", "0");
		table.getMetadata().add("\\DefaultStyles\\Pen\\Color", "0");
		table.getMetadata().add("\\DefaultStyles\\Pen\\Pattern", "2");
		table.getMetadata().add("\\DefaultStyles\\LinePen", "");
		table.getMetadata().add("\\DefaultStyles\\LinePen\\LineWidth", "1");
		table.getMetadata().add("\\DefaultStyles\\LinePen\\LineStyle", "0");
		table.getMetadata().add("\\DefaultStyles\\LinePen\\Color", "0");
		table.getMetadata().add("\\DefaultStyles\\LinePen\\Pattern", "2");
		table.getMetadata().add("\\DefaultStyles\\Brush", "");
		table.getMetadata().add("\\DefaultStyles\\Brush\\Pattern", "2");
		table.getMetadata().add("\\DefaultStyles\\Brush\\Forecolor", "16777215");
		table.getMetadata().add("\\DefaultStyles\\Brush\\Backcolor", "16777215");
		table.getMetadata().add("\\DefaultStyles\\Symbol", "");
		table.getMetadata().add("\\DefaultStyles\\Symbol\\Type", "0");
		table.getMetadata().add("\\DefaultStyles\\Symbol\\Pointsize", "12");
		table.getMetadata().add("\\DefaultStyles\\Symbol\\Color", "0");
		table.getMetadata().add("\\DefaultStyles\\Symbol\\Code", "35");
		
		// Field definitions are added after all metadata.
		setColumnDefinitions(table);
	}

	private TableInfo generateTableInfo() throws Exception {
		// The last four characters of the name are replaced with ".shp", falling back to ".SHP"
		// when the lower-case file is absent. For example, "roads.dbf" becomes "roads.shp", or
		// else "roads.SHP".
		File file = new File(shapefile.getParentFile(),
				shapefile.getName().substring(0, shapefile.getName().length()-4) +".shp");
		if (!file.exists())
			file = new File(file.getParentFile(),file.getName().substring(0,file.getName().length()-4) +".SHP");
		

		// The table is described with CoordSys.longLatDatumless and the configured charset, and
		// the provider is rooted at the file's canonical parent directory.
		TableDescHelper tdHelper =
			new ShapeTableDescHelper(file.getName(),CoordSys.longLatDatumless,charset);

		DataProviderHelper dpHelper =
			new ShapeDataProviderHelper(file.getParentFile().getCanonicalPath());

		LocalDataProviderRef ref = new LocalDataProviderRef(dpHelper);

		// The layer is added to a new MapJ only so its TableInfo can be read back.
		return ((FeatureLayer) new MapJ().getLayers().addLayer(ref, tdHelper, "whatever"))
			.getTableInfo();
	}

	
	
	private void setColumnDefinitions(MapInfoTable table) throws Exception {
		DbfFile dbf = null;
		try {
			// The path held in shapefile is opened directly with DbfFile, so it must point at a
			// readable dBASE file.
			dbf = new DbfFile(shapefile.getCanonicalPath());
			DbfFieldDef [] fields = dbf.fielddef;
			for(int i=0;i<fields.length;i++) {
				String type = null;
				// dBASE field codes are mapped to type strings. For example, N with length 10 and
				// 2 decimals gives "Decimal (10, 2)". Any other code leaves type null, and the
				// field is still added.
				if (fields[i].fieldtype == 'C') {
					type = "Char ("+ fields[i].fieldlen+")";
				}
				else if (fields[i].fieldtype == 'N') {
					type = "Decimal ("+ fields[i].fieldlen+", "+fields[i].fieldnumdec+")";
				}
				else if (fields[i].fieldtype == 'L') {
					type = "Logical";
				}
				else if (fields[i].fieldtype == 'D') {
					type = "Date";
				}
				else if (fields[i].fieldtype == 'F') {
					type = "Float";
				}
				table.addField(fields[i].fieldname.toString(), type,false);
			}
		}
		finally {
			// The dBASE file is closed even when reading a field fails.
			if (dbf != null)
				dbf.close();
		}	
	}

	/**
	 * @see com.obbelio.servlets.Command#isReadyToCallExecute()
	 */
	public boolean isReadyToCallExecute() {
		// Returns false if any of the three inputs is null, which makes execute throw "Command not
		// ready".
		if (shapefile == null || charset == null || projection == null)
			return false;
		else
			return true;
	}

	/**
	 * @see com.obbelio.servlets.Command#reset()
	 */
	public void reset() {
	}

	public File getShapefile() {
		return shapefile;
	}

	/**
	 * Sets the shapefile.
	 * @param shapefile The shapefile to set
	 */
	public void setShapefile(File shapefile) {
		this.shapefile = shapefile;
	}

	/**
	 * @return the charset
	 */
	public String getCharset() {
		return charset;
	}
	
	/**
	 * Sets the charset.
	 * @param charset The charset to set
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}
	/**
	 * @return the projection
	 */
	public String getProjection() {
		return projection;
	}
	
	/**
	 * Sets the projection.
	 * @param projection The projection to set
	 */
	public void setProjection(String projection) {
		this.projection = projection;
	}
	
 
	/**
	 * Returns null until execute has run.
	 */
	public MapInfoTable getMapInfoTable() {
		return table;
	}
}

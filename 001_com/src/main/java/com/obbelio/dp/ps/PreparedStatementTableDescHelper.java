/*
 * Holds the description of a source read through a prepared statement rather than a named table,
 * for the map engine's TableDescHelper callers. One of the two public constructors sets the
 * geometry: a single spatial column or a pair of X and Y columns. Both run the private constructor
 * first for the fields they share, so only the geometry fields differ between the two forms. The
 * getters hand back the stored values as they are, and getTableName refuses.
 */
package com.obbelio.dp.ps;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.util.Map;

/**
 * Describes a query-based source read through prepared statements, whose geometry comes either
 * from a spatial column or from an X and a Y column, with the values of the statement's
 * parameters.
 */
public class PreparedStatementTableDescHelper implements TableDescHelper {

	/**
	 * The SQL text of the source; it is held in place of a table name, which is why getTableName
	 * has nothing to return.
	 */
	private String query = null;
	private String[] primaryKeyColumns = null;
	/**
	 * Set only by the spatial-column constructor; after the X/Y constructor it stays null.
	 */
	private String spatialColumn = null;
	/**
	 * xColumn and yColumn are set together, only by the X/Y constructor; after the spatial-column
	 * constructor both stay null.
	 */
	private String xColumn = null;
	private String yColumn = null;
	private String renditionColumn = null;
	private RenditionType renditionType = null;
	private String labelRenditionColumn = null;
	private RenditionType labelRenditionType = null;
	private CoordSys coordSys = null;
	/**
	 * The values of the statement's parameters, kept as the caller's own Map reference, so later
	 * changes to that map show here.
	 */
	private Map parameters = null;

	/**
	 * The two public constructors are told apart by argument count, nine here and ten for the X/Y
	 * form. The extra String shifts every later argument one place, so a call must match the form
	 * it means.
	 */
	public PreparedStatementTableDescHelper(String query, String[] primaryKeyColumns,
			String spatialColumn, String renditionColumn, RenditionType renditionType,
			String labelRenditionColumn, RenditionType labelRenditionType, CoordSys coordSys,
			Map parameters) {
		// this() has to be the first statement, so the shared fields are set before the spatial
		// column is assigned.
		this(query, primaryKeyColumns, renditionColumn, renditionType, labelRenditionColumn,
				labelRenditionType, coordSys, parameters);
		this.spatialColumn = spatialColumn;
	}

	/**
	 * Used when the geometry is built from two columns, X first and then Y.
	 */
	public PreparedStatementTableDescHelper(String query, String[] primaryKeyColumns,
			String xColumn, String yColumn, String renditionColumn, RenditionType renditionType,
			String labelRenditionColumn, RenditionType labelRenditionType, CoordSys coordSys,
			Map parameters) {
		// The shared fields are set first here too; xColumn and yColumn are assigned after the
		// delegation returns.
		this(query, primaryKeyColumns, renditionColumn, renditionType, labelRenditionColumn,
				labelRenditionType, coordSys, parameters);
		this.xColumn = xColumn;
		this.yColumn = yColumn;
	}

	/**
	 * Sets the eight fields that both geometry forms share; it is private, so a helper always gets
	 * its geometry from one of the public constructors.
	 */
	private PreparedStatementTableDescHelper(String query, String[] primaryKeyColumns,
			String renditionColumn, RenditionType renditionType, String labelRenditionColumn,
			RenditionType labelRenditionType, CoordSys coordSys, Map parameters) {
		this.query = query;
		this.primaryKeyColumns = primaryKeyColumns;
		this.renditionColumn = renditionColumn;
		this.renditionType = renditionType;
		this.labelRenditionColumn = labelRenditionColumn;
		this.labelRenditionType = labelRenditionType;
		this.coordSys = coordSys;
		this.parameters = parameters;
	}

	public CoordSys getCoordSys() {
		return coordSys;
	}

	public String getLabelRenditionColumn() {
		return labelRenditionColumn;
	}

	public RenditionType getLabelRenditionColumnType() {
		return labelRenditionType;
	}

	/**
	 * Returns the stored array itself, so a caller that changes its elements changes this helper's
	 * key columns.
	 */
	public String[] getPrimaryKeyColumns() {
		return primaryKeyColumns;
	}

	public String getRenditionColumn() {
		return renditionColumn;
	}

	public RenditionType getRenditionType() {
		return renditionType;
	}

	/**
	 * Null when the geometry comes from an X and a Y column.
	 */
	public String getSpatialColumn() {
		return spatialColumn;
	}

	/**
	 * Only a query is held, never a table name, so this always throws.
	 */
	public String getTableName() {
		// The message starts with the runtime class name, so a subclass reports its own name, e.g.
		// "com.obbelio.dp.ps.PreparedStatementTableDescHelper.getTableName() : Not supported in
		// this TableDescHelper."
		throw new RuntimeException(this.getClass().getName()
				+ ".getTableName() : Not supported in this TableDescHelper.");
	}
}

package com.obbelio.map.dp.proxy;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

/**
 * Table description that wraps a source table description and its data provider helper.
 */

public class  ProxyTableDescHelper implements TableDescHelper {
	/**
	 * Both fields are set only by the constructor and are not checked. A null table description
	 * makes every delegating getter below throw NullPointerException.
	 */
	private TableDescHelper tableDesc = null;
	private DataProviderHelper dataProviderHelper = null;
	
	/**
	 * Constructor for ProxyTableDescHelper.
	 */
	public ProxyTableDescHelper(DataProviderHelper dph,TableDescHelper tdh) {
		tableDesc = tdh;
		dataProviderHelper = dph;
	}
	
	public TableDescHelper getTableDescHelper(){
		return tableDesc;
	}

	public DataProviderHelper getDataProviderHelper(){
		return dataProviderHelper;
	}
	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getCoordSys()
	 */
	public CoordSys getCoordSys() {
		// Every table property comes from the wrapped description. A proxy layer therefore reports
		// the same name, columns, renditions and coordinate system as its source.
		return tableDesc.getCoordSys();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getLabelRenditionColumn()
	 */
	public String getLabelRenditionColumn() {
		return tableDesc.getLabelRenditionColumn();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getLabelRenditionColumnType()
	 */
	public RenditionType getLabelRenditionColumnType() {
		return tableDesc.getLabelRenditionColumnType();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getPrimaryKeyColumns()
	 */
	public String[] getPrimaryKeyColumns() {
		return tableDesc.getPrimaryKeyColumns();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getRenditionColumn()
	 */
	public String getRenditionColumn() {
		return tableDesc.getRenditionColumn();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getRenditionType()
	 */
	public RenditionType getRenditionType() {
		return tableDesc.getRenditionType();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getSpatialColumn()
	 */
	public String getSpatialColumn() {
		return tableDesc.getSpatialColumn();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.TableDescHelper#getTableName()
	 */
	public String getTableName() {
		return tableDesc.getTableName();
	}

}

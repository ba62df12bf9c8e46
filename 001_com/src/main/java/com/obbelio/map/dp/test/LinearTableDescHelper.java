/*
 * Pairs a wrapped table description with the connection helper of its source. It answers every
 * TableDescHelper getter by delegating to the wrapped description, so a LinearDataProvider table
 * reports the same name, keys, spatial column and rendition settings as its source.
 */
package com.obbelio.map.dp.test;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

public class LinearTableDescHelper implements TableDescHelper{
	private TableDescHelper tableDesc = null;
	private DataProviderHelper dataProviderHelper = null;
	
	/**
	 * Neither argument is checked; a null table makes every delegating getter below throw
	 * NullPointerException.
	 */
	public LinearTableDescHelper(DataProviderHelper dph, TableDescHelper table)
	{
		tableDesc = table;
		dataProviderHelper = dph;
	}

	
	public TableDescHelper getTableDescHelper()
	{
		return tableDesc;
	}
	
	public DataProviderHelper getDataProviderHelper()
	{
		return dataProviderHelper;
	}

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

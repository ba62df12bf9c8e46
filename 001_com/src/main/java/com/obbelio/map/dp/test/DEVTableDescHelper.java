/*
 * Value holder describing the table a test layer reads. It holds either a free query or a table
 * name with a quoting flag and an owner, plus optional rendition and label rendition columns and
 * their types. Fields are set only by the constructors and have no setters; any field a
 * constructor does not take stays null, or false for useQuotes.
 * DEVLayerXMLHandler.createQueryElement reads these getters and omits each string or type that is
 * null.
 */
package com.obbelio.map.dp.test;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

public class DEVTableDescHelper implements TableDescHelper{

    private String query        = null;
    private String tableName    = null;
    private boolean useQuotes   = false;
    private String owner        = null;
    private String renditionColumn = null;
    private RenditionType renditionType = null;
    private String labelRenditionColumn = null;
    private RenditionType labelRenditionType = null;

    public DEVTableDescHelper(){}

    /**
     * Query-only form: table name, owner and all rendition settings stay null.
     */
    public DEVTableDescHelper(String query) 
    {
        this.query = query;
    }

    /**
     * Table form without rendition columns; the query stays null.
     */
    public DEVTableDescHelper(String      tableName, 
                              boolean     useQuotes, 
                              String      owner ) 
    {
        this.tableName = tableName;
        this.useQuotes = useQuotes;
        this.owner     = owner;
    }
    
    /**
     * Table form that also names per-row rendition and label rendition columns with their types.
     * Passing null types makes the written query element omit them.
     */
    public DEVTableDescHelper(String    tableName, 
                              boolean   useQuotes, 
                              String    owner, 
                              String    renditionColumn, 
                              RenditionType renditionType, 
                              String labelRenditionColumn, 
                              RenditionType labelRenditionType)
    {
        this.tableName = tableName;
        this.useQuotes = useQuotes;
        this.owner = owner;
        this.renditionColumn    = renditionColumn;
        this.renditionType      = renditionType;
        this.labelRenditionColumn = labelRenditionColumn;
        this.labelRenditionType = labelRenditionType;
    }

    /**
     * Query form with rendition columns; tableName and owner stay null and useQuotes stays false.
     */
    public DEVTableDescHelper(String query, 
                              String renditionColumn, 
                              RenditionType renditionType, 
                              String labelRenditionColumn, 
                              RenditionType labelRenditionType ) 
    {
        this.query              = query;
        this.renditionColumn    = renditionColumn; 
        this.renditionType      = renditionType;
        this.labelRenditionColumn = labelRenditionColumn;
        this.labelRenditionType = labelRenditionType;
    }

    /**
     * No coordinate system is described; getPrimaryKeyColumns and getSpatialColumn likewise always
     * return null.
     */
    public CoordSys getCoordSys() 
    {
        return null;
    }
    
    public String getLabelRenditionColumn() 
    {
        return this.labelRenditionColumn;
    }
    
    public RenditionType getLabelRenditionColumnType() 
    {
        return this.labelRenditionType;
    }
    
    public String[] getPrimaryKeyColumns() 
    {
        return null;
    }
    
    public String getRenditionColumn() 
    {
        return this.renditionColumn;
    }
    
    public RenditionType getRenditionType() 
    {
        return this.renditionType;
    }
    
    public String getSpatialColumn() 
    {
        return null;
    }
    
    public String getTableName() 
    {
        return this.tableName;
    }

    public String getOwner() 
    {
        return this.owner;
    }
    
    public boolean isUseQuotes() 
    {
        return this.useQuotes;
    }

    public String getQuery() 
    {
        return this.query;
    }

   
    
   
    
}

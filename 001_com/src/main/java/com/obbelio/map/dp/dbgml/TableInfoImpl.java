/*
 * Describes the columns and extent of the result of a layer's SQL query. The Connection
 * constructor first runs an aggregate MIN/MAX query built from the parsed query's FROM and WHERE
 * clauses to get the bounds. It then runs the query itself, limited to one row, to read column
 * metadata. The ResultSet constructor reads metadata only and leaves bounds null. The spatial
 * column and both rendition columns are left out, so column indices here differ from result set
 * positions.
 */
package com.obbelio.map.dp.dbgml;

import com.obbelio.db.SQLParser2;
import com.obbelio.map.util.TableInfoUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.TableInfo;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ParamList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableInfoImpl extends com.zalberio.dp.util.TableInfoImpl implements TableInfo {
    private static Log log = LogFactory.getLog(TableInfoImpl.class);

    /**
     * Parallel lists: entry i in columnNames and columnTypes describe the same column, counted
     * after the excluded columns are removed.
     */
    private List columnNames = new ArrayList();
    private List columnTypes = new ArrayList();

    private DBGMLTableDescHelper tableDescHelper = null;
    /**
     * Set only by buildBoundingBox, so it stays null for the ResultSet and no-argument
     * constructors.
     */
    private DoubleRect bounds = null;


    public TableInfoImpl() {
    }

    public TableInfoImpl(DBGMLTableDescHelper tableDescHelper, Connection connection) throws Exception {
        this.tableDescHelper = tableDescHelper;
        buildBoundingBox(this.tableDescHelper, connection);
        init(this.tableDescHelper, connection);
    }
    /**
     * Takes column information from an existing result set without running any query, so getBounds
     * returns null for this instance.
     */
    public TableInfoImpl(DBGMLTableDescHelper tableDescHelper, ResultSet resultSet) throws Exception {
        this.tableDescHelper = tableDescHelper;
        initInfos(this.tableDescHelper, resultSet);
    }

    public DoubleRect getBounds() {
        return this.bounds;
    }


    public int getColumnCount() {
        return columnNames.size();
    }


    /**
     * Returns the position in the filtered list, or -1 when the name is absent or is an excluded
     * spatial or rendition column.
     */
    public int getColumnIndex(String columnName) {
        return (columnNames.indexOf(columnName));
    }



    public String getColumnName(int index) {
        return (String) columnNames.get(index);
    }

    public int getColumnType(int index) {
        Integer type = (Integer) columnTypes.get(index);
        return type.intValue();
    }

    public CoordSys getCoordSys() {
        return tableDescHelper.getCoordSys();
    }

    public String getName() {
        return tableDescHelper.getQuery();
    }

    /**
     * Maps each key name to its filtered column index. For example, columns [ID, NAME] with keys
     * {"ID"} give {0}, and a key not in the list gives -1.
     */
    public int[]	getPrimaryKeyInfo() {
        String[] pkColumns = tableDescHelper.getPrimaryKeyColumns();
        int[] pkKeys = new int[pkColumns.length];
        for (int i=0; i < pkColumns.length; i++) {
            pkKeys[i] = columnNames.indexOf(pkColumns[i]);
        }
        return pkKeys;
    }

    /**
     * The rendition entries are added only when their column is set. Any exception, such as a
     * missing coordinate system, is logged at debug level and makes this return null instead of a
     * partial list.
     */
    public ParamList getTableDesc() {
        Properties params = new Properties();
        try {
            params.put("query", tableDescHelper.getQuery());

            List pkList = new ArrayList();
            String[] keys = tableDescHelper.getPrimaryKeyColumns();
            for (int i=0; i < keys.length; i++) {
                 pkList.add(keys[i]);
            }
            params.put("idcolumns", pkList);

            params.put("xmin", tableDescHelper.getXMinColumn());
            params.put("ymin", tableDescHelper.getYMinColumn());
            params.put("xmax", tableDescHelper.getXMaxColumn());
            params.put("ymax", tableDescHelper.getYMaxColumn());

            if (tableDescHelper.getRenditionColumn()!=null) {
                params.put("renditioncolumn", tableDescHelper.getRenditionColumn());
                params.put("renditiontype", new Integer(tableDescHelper.getRenditionType().intValue()));
            }

            if (tableDescHelper.getLabelRenditionColumn()!=null) {
                params.put("labelrenditioncolumn", tableDescHelper.getLabelRenditionColumn());
                params.put("labelrenditiontype", new Integer(tableDescHelper.getLabelRenditionColumnType().intValue()));
            }

            // The MapBasic string is wrapped in parentheses for the coordsys entry.
            params.put("coordsys", "("+tableDescHelper.getCoordSys().createMapBasicString()+")");

        } catch (Exception e) {
            log.debug("", e);
            return null;
        }
        return new ParamList(params);
    }
    public boolean hasRaster() {
        return false;
    }




    private void init(DBGMLTableDescHelper tableDescHelper, Connection connection) throws Exception {
        ResultSet rs = null;
        Statement st = null;
        try {
            st = connection.createStatement();
            // Only the metadata is needed, so the query is capped at one fetched row.
            st.setMaxRows(1);
            rs = st.executeQuery(tableDescHelper.getQuery());
            initInfos(tableDescHelper, rs);
        } finally {
            // Errors while closing are ignored, so any exception from the query itself is the one
            // that reaches the caller.
            try {
                if (st != null) {
                    st.close();
                }
                if (rs != null ) {
                    rs.close();
                }
            } catch (Exception ignored) {
                // Make no attempt to recover
            }
        }
    }

    private void initInfos(DBGMLTableDescHelper tableDescHelper, ResultSet rs) throws Exception {
        ResultSetMetaData meta = null;
        meta = rs.getMetaData();
        int nbrColumn = meta.getColumnCount();

        String geomColumnName = tableDescHelper.getSpatialColumn();
        String rendColumnName = tableDescHelper.getRenditionColumn();
        String labelRendColumnName = tableDescHelper.getLabelRenditionColumn();

        for (int i=0; i < nbrColumn; i++) {
            // JDBC column numbers start at 1, hence i+1.
            String columnName = meta.getColumnName(i+1);

            // rendition and geometry columns are not exposed as table columns
            if (columnName.equals(rendColumnName)
                  || columnName.equals(labelRendColumnName)
                  || (columnName.equals(geomColumnName))
                  ) {
                continue;
            }

            columnNames.add(columnName);
            int sqlType = meta.getColumnType(i+1);

            // The java.sql.Types code from the metadata is converted by TableInfoUtil into the
            // type code stored here.
            columnTypes.add(new Integer(TableInfoUtil.toTableInfoType(sqlType)));
        }
    }


    /**
     * With configured columns XMIN, YMIN, XMAX and YMAX and an empty alias mapping, the built SQL
     * is "Select MIN(XMIN) as xminvalue,MIN(YMIN) as yminvalue,MAX(XMAX) as xmaxvalue,MAX(YMAX) as
     * ymaxvalue FROM " plus the parsed FROM clause, and " WHERE " plus the clause when one exists.
     * Only the FROM and WHERE clauses of the layer query are carried over.
     */
    private void buildBoundingBox(DBGMLTableDescHelper tableDescHelper, Connection connection) throws Exception {
        SQLParser2 p = new SQLParser2(tableDescHelper.getQuery());
        p.parse();
        double xmin = 0;
        double ymin = 0;
        double xmax = 0;
        double ymax = 0;

        StringBuffer sb = new StringBuffer();

        Properties prop = p.buildAliasMapping();
        if (prop.size() == 0) {
            sb.append("Select MIN("+tableDescHelper.getXMinColumn()+") as xminvalue,");
            sb.append("MIN("+tableDescHelper.getYMinColumn()+") as yminvalue,");
            sb.append("MAX("+tableDescHelper.getXMaxColumn()+") as xmaxvalue,");
            sb.append("MAX("+tableDescHelper.getYMaxColumn()+") as ymaxvalue");
        } else {
            // Each configured extent column is looked up in the parser's alias mapping; a hit
            // replaces the name in the aggregate, otherwise the configured name is used as is.
            String column = prop.getProperty(tableDescHelper.getXMinColumn());
            sb.append("Select MIN("+(column==null?tableDescHelper.getXMinColumn():column)+") as xminvalue,");
            column = prop.getProperty(tableDescHelper.getYMinColumn());
            sb.append("MIN("+(column==null?tableDescHelper.getYMinColumn():column)+") as yminvalue,");
            column = prop.getProperty(tableDescHelper.getXMaxColumn());
            sb.append("MAX("+(column==null?tableDescHelper.getXMaxColumn():column)+") as xmaxvalue,");
            column = prop.getProperty(tableDescHelper.getYMaxColumn());
            sb.append("MAX("+(column==null?tableDescHelper.getYMaxColumn():column)+") as ymaxvalue");
        }
        sb.append(" FROM "+p.getFromClause());
        sb.append(p.getWhereClause()!=null?" WHERE "+p.getWhereClause():"");
        String sql = sb.toString();

        ResultSet rs = null;
        Statement st = null;
        try {
            st=connection.createStatement();
            rs=st.executeQuery(sql);
            // The aggregate query returns one row, and the result of next is not checked. Over no
            // rows, MIN and MAX are SQL NULL, which getDouble reads as 0, giving a 0,0,0,0
            // rectangle.
            rs.next();
            xmin = rs.getDouble("xminvalue");
            ymin = rs.getDouble("yminvalue");
            xmax = rs.getDouble("xmaxvalue");
            ymax = rs.getDouble("ymaxvalue");
            this.bounds = new DoubleRect(xmin, ymin, xmax, ymax);
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
                if (rs != null ) {
                    rs.close();
                }
            } catch (Exception ignored) {
                // Make no attempt to recover
            }
        }
    }




}

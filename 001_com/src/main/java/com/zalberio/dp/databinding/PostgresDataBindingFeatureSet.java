/*
 * Joins features from a tab feature set with rows of a JDBC bind table on one or more join
 * columns, yielding one DataBindingFeature for each tab feature that has a matching row. Both
 * constructors load all tab features into memory as a list sorted by join values, open a
 * scrollable result set over the bind query, and build a combined TableInfo of the tab columns
 * followed by the selected bind columns. getNextFeature walks the sorted list in order and, for
 * each tab feature, rewinds the result set and scans rows until the join attributes compare equal,
 * filling shared attribute buffers from the matched row. A pooled connection is held from
 * construction until dispose returns it, and failures during construction and rewind also dispose.
 */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.tab.TABTableDescHelper;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.MXJLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Feature set for binding tabular attributes with Postgres data.
 *
 */


public class PostgresDataBindingFeatureSet implements FeatureSet {

    private static final Log log = LogFactory.getLog(PostgresDataBindingFeatureSet.class); 
    /**
     * Cap on OR-joined multi-column conditions per WHERE clause in buildWhereClauses; set once in
     * the static block from a system property, 900 when unset.
     */
    private static final int MAX_WHERE_CONDITIONS;
    /**
     * Cap on values per IN list in buildWhereClauses, set the same way; for example 2000 distinct
     * join values give IN lists of 900, 900 and 200.
     */
    private static final int MAX_IN_CONDITIONS;

    /**
     * Creates a new instance of PostgresDataBindingFeatureSet.
     */
    public PostgresDataBindingFeatureSet(String columnNames[], FeatureSet tabFeatureSet, DataBindingTableDescHelper tdhelper, JDBCDataProvider connPool) throws Exception {

        m_tdHelper = tdhelper;
        
        // Table info and rendition are taken before the tab feature set is drained and disposed
        // below, since it is not read again.
        m_tabFSTableInfo = tabFeatureSet.getTableInfo();
        m_tabFSRendition = tabFeatureSet.getRendition();

        // set column index for tab join columns
        String joincolumns[] = m_tdHelper.getTABJoinColumns();
        // One attribute index per tab join column, in the same order as the bind join columns, so
        // position i of each array pairs the two sides of a join.
        m_tabFSJoinIndexes = new int[joincolumns.length];
        for (int i=0; i<m_tabFSJoinIndexes.length; i++) {
            m_tabFSJoinIndexes[i] = m_tabFSTableInfo.getColumnIndex(joincolumns[i]);
        }
        
        // collect the tab features in a sorted list
        // the list is used for joining features by attribute values
        Feature tabFeature = null;
        m_tabFeatures = new ArrayList();
        // Every tab feature is held in memory; ComparableFeature orders by the join attributes at
        // m_tabFSJoinIndexes, so after the sort equal join values sit next to each other.
        while((tabFeature = tabFeatureSet.getNextFeature()) != null) {
            ComparableFeature compFeature = new ComparableFeature(tabFeature, m_tabFSJoinIndexes, true);
            m_tabFeatures.add(compFeature);
        }
        tabFeatureSet.dispose();
        Collections.sort(m_tabFeatures);


        m_bindDP = connPool;

        // set jdbc column types for bind columns
        m_bindJoinCols = m_tdHelper.getBindJoinColumns();
        // Bind join column types are looked up by name so later reads of those columns use the
        // bind table's own type codes.
        TableInfo tablainfo         = connPool.getTableInfo(tdhelper.getBindTableDescHelper());
        m_bindJoinColType = new int[m_bindJoinCols.length];
        for (int i=0; i<m_bindJoinCols.length; i++) {
            m_bindJoinColType[i] = tablainfo.getColumnType(tablainfo.getColumnIndex(m_bindJoinCols[i]));
        }

        // setup join query
        m_sql = m_bindDP.buildQuery(tdhelper.getBindTableDescHelper());
        if (MXJLog.getLog().isDebugEnabled()) {
            MXJLog.getLog().debug("Databinding SQL (0): " + m_sql);
        }

        m_conn = m_bindDP.getConnection();
        try {
            // A scroll-insensitive statement is needed because getNextFeature moves this result
            // set back with beforeFirst for every tab feature.
            Statement stmt = m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            m_rset = stmt.executeQuery(m_sql);
            // set feature set table info
            initFeatureSetTableInfo(tablainfo, columnNames);
        } catch (Exception e) {
            // Disposing here returns the pooled connection before the exception propagates, since
            // the caller never receives an object it could dispose.
            dispose();
            throw e;
        }

        // Both buffers are sized only after initFeatureSetTableInfo has run, because the data
        // buffer's length comes from the bind columns it kept.
        m_bindDataAttributes = new Attribute[m_FeatureSetTableInfo.getBindColumnNames().length];
        m_bindJoinAttributes = new Attribute[m_bindJoinCols.length];
    }


    /**
     * Runs the given SQL first and uses the join values it returns to query only the matching tab
     * features from tab_dp.
     */
    public PostgresDataBindingFeatureSet(String columnNames[], String[] bindtableColumnNames, String sql, JDBCDataProvider connPool, DataProvider tab_dp, DataBindingTableDescHelper tdhelper, CoordSys coordsys, QueryParams qryParams) throws Exception {

        m_tdHelper = tdhelper;

        m_bindDP = connPool;
        // The connection is taken first, so every failure path below calls dispose to return it.
        m_conn = m_bindDP.getConnection();

        m_sql = sql;

        final String[] tabJoinColumns = tdhelper.getTABJoinColumns();

        if (MXJLog.getLog().isDebugEnabled()) {
            MXJLog.getLog().debug("Databinding SQL: " + sql);
        }
        
        try {
            Statement stmt = m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            m_rset = stmt.executeQuery(m_sql);
        } catch (SQLException e) {
            dispose();
            throw e;
        }

        try {
        TableInfo bindtableInfo = m_bindDP.getTableInfo(tdhelper.getBindTableDescHelper());

        // set jdbc column types for bind columns
        m_bindJoinCols = m_tdHelper.getBindJoinColumns();
        m_bindJoinColType = new int[m_bindJoinCols.length];
        for (int i=0; i<m_bindJoinCols.length; i++) {
            m_bindJoinColType[i] = bindtableInfo.getColumnType(bindtableInfo.getColumnIndex(m_bindJoinCols[i]));
        }

        // set jdbc column types for table columns
        final TABTableDescHelper tabTableDesc = tdhelper.getTABTableDescHelper();
        final TableInfo tabTableInfo = tab_dp.getTableInfo(tabTableDesc);
        final String[] joincolumns         = tdhelper.getTABJoinColumns();

        // Despite its prefix this is a local array of tab join column type codes, indexed in
        // parallel with m_bindJoinCols.
        final int[] m_tableColType = new int[joincolumns.length];

        for (int i=0; i<joincolumns.length; i++) {
            m_tableColType[i] = tabTableInfo.getColumnType(tabTableInfo.getColumnIndex(joincolumns[i]));
        }

        // query the database and grab the join column values
        final ArrayList values = new ArrayList();
        Attribute att;
        // One AttTuple of join values per bind row, in result set order; rows with repeated join
        // values give repeated tuples.
        while (m_rset.next()) {
            final AttTuple tuple = new AttTuple();
            for (int i = 0; i < m_bindJoinCols.length; i++) {
                att = getResultSetAttribute(m_rset, m_bindJoinCols[i], m_bindJoinColType[i]);
                // tab join column holds floating point values
                if(m_tableColType[i]==6 || m_tableColType[i]==5 || m_tableColType[i]==9) {
                    if(att.getType()==4) {
                        // change type
                        att.set(att.getInt());
                    }
                }
                tuple.add(att);
            }
            values.add(tuple);
        }

        try {
            // The scan above left the cursor past the last row; scrollable sets are moved back
            // before the first row, others are closed and the query is reissued.
            if(m_rset.getType()==ResultSet.TYPE_SCROLL_INSENSITIVE) {
                m_rset.beforeFirst();
            } else {
                closeResultSet();
                Statement stmt = m_conn.createStatement();
                m_rset = stmt.executeQuery(m_sql);
            }
        } catch (SQLException e) {
            dispose();
            throw e;
        }

        // build the sorted tab feature list from the query by attributes results
        Feature tabFeature = null;
        // Every tab join column is compared with the equality operator against the values in each
        // collected tuple.
        final AttOperator ops[] = new AttOperator[tabJoinColumns.length];
        Arrays.fill(ops,AttOperator.eq);
        // The tab join columns and the bind tuples go to queryByAttributes, so the tab features
        // returned are restricted by the bind rows' join values.
        final FeatureSet tabFSrc = tab_dp.queryByAttributes(tabTableDesc, coordsys, Arrays.asList(columnNames), Arrays.asList(tabJoinColumns), Arrays.asList(ops), values,qryParams);
        m_tabFSTableInfo = tabFSrc.getTableInfo();
        m_tabFSRendition = tabFSrc.getRendition();
        m_tabFSJoinIndexes = new int[tabJoinColumns.length];
        for (int i=0; i<m_tabFSJoinIndexes.length; i++) {
            m_tabFSJoinIndexes[i] = m_tabFSTableInfo.getColumnIndex(tabJoinColumns[i]);
        }
        m_tabFeatures = new ArrayList();
        while((tabFeature = tabFSrc.getNextFeature()) != null) {
            final ComparableFeature compFeature = new ComparableFeature(tabFeature, m_tabFSJoinIndexes, true);
            m_tabFeatures.add(compFeature);
        }
        tabFSrc.dispose();
        Collections.sort(m_tabFeatures);

        // initialize feature set table info
        initFeatureSetTableInfo(bindtableInfo, bindtableColumnNames);

        m_bindDataAttributes = new Attribute[m_FeatureSetTableInfo.getBindColumnNames().length];
        m_bindJoinAttributes = new Attribute[m_bindJoinCols.length];
        } catch (Exception e) {
            dispose();
            throw e;
        }
    }


    @Override
    public void dispose() throws Exception {
        // Each step checks its field and then nulls it, so a second call to dispose skips all
        // three steps.
        if (m_tabFeatures != null) {
         	m_tabFeatures = null;
        }
        if (m_rset != null) {
            closeResultSet();
	}

        // The connection is handed back through the provider's returnConnection.
        if (m_conn != null) {
            // done with connection
            m_bindDP.returnConnection(m_conn);
            m_conn = null;
        }
    }


    // iterator methods
    @Override
    public Feature getNextFeature() throws Exception {

        DataBindingFeature nextFeature = null;

        // Tab features with no matching bind row are skipped by looping; null comes back only when
        // the sorted tab list is exhausted. Each tab feature rescans the bind rows from the start,
        // so the cost grows with tab features times bind rows, and only the first matching row in
        // result set order is used.
        while(nextFeature == null) {
            // get next feature from tab feature set
            getNextTabFeature();
            if (m_curTabFeature == null) {
                // reached the end of the tab feature set
                break;
            }

            // refresh databinding feature set
            this.bindTableRewind();

            // iterate through the binding table feature set until a match is found
            nextFeature = getNextBindFeature();
        }

        return nextFeature;
    }

    /**
     * Returns the next DataBindingFeature whose binding row matches the current tab feature.
     *
     */
    private DataBindingFeature getNextBindFeature() {
        boolean matchFound = false;
        DataBindingFeature bindFeature = null;

        // isLast is checked before advancing, so the scan stops right after the last row has been
        // compared. Any exception is logged and rethrown unchecked, so getNextFeature fails
        // instead of skipping the tab feature.
        try {
            //iterate through the binding feature set, return a feature when a match is found
            while(!matchFound && m_rset.isLast()==false && nextBindFeature() != null) {
                matchFound = matchFound();
            }

            if (matchFound) {
                // The feature is built from the shared buffers and renditions that matchFound has
                // just filled from the matching row.
                bindFeature = new DataBindingFeature(m_curTabFeature, m_bindDataAttributes, m_FeatureSetTableInfo, m_featureRendition, m_labelRendition);
            }
        } catch (Exception ex) {
            Logger.getLogger(PostgresDataBindingFeatureSet.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }

        return bindFeature;
    }

    /**
     * loads current binding feature and compares its join attributes with those of the current tab feature.
     * @return a match was found or not
     */
    private boolean matchFound() throws Exception {

        // Every column of the current row is read before comparing, so the data buffers and
        // renditions hold the last row examined, whether it matched or not.
        getBindAttributes(m_bindDataAttributes, m_bindJoinAttributes, m_featureRendition, m_labelRendition);

        Attribute tabAtt = null;
        Attribute bindAtt = null;
        int compareval = 0;

        // compare tab attributes with databinding attributes
        for (int i=0; i<m_tabFSJoinIndexes.length && compareval==0; i++) {
            // Join columns are compared pairwise in order and the loop stops at the first nonzero
            // result; tab values (3, 'A') against bind values (3, 'B') stop at the second column
            // and give no match.
            tabAtt = m_curTabFeature.getAttribute(m_tabFSJoinIndexes[i]);
            bindAtt = m_bindJoinAttributes[i];
            compareval = tabAtt.compareTo(bindAtt);
        }

        return compareval == 0;
    }

    /**
     * Builds array of WHERE clauses for use in the SQL statement.
     * m_sql attribute is not appended with any these WHERE clauses.
     *
     */
    private void buildWhereClauses(boolean addQuotesToColumns) throws Exception {

        // Column names are wrapped in double quotes when asked, which keeps their case as quoted
        // SQL identifiers.
        final String columnQuote = (addQuotesToColumns) ? "\"" : "";
        // One join column gives IN lists; more give OR-joined groups of AND equalities. Both
        // branches skip repeats by comparing each feature with the one before it, which relies on
        // m_tabFeatures being sorted by join values.
        if(m_tabFSJoinIndexes.length==1) {
            // build using IN clause
            StringBuffer sb = new StringBuffer(" WHERE ");
            sb.append(columnQuote+m_bindJoinCols[0]+columnQuote);

            sb.append(" IN (");
            boolean firstValue=true;
            int itemcount = 0;
            Feature compFeature;
            Attribute att;
            Attribute lastAtt = null;
            for(int i=0; i<m_tabFeatures.size(); i++) {
                compFeature = (Feature) m_tabFeatures.get(i);
                att = compFeature.getAttribute(m_tabFSJoinIndexes[0]);
                // lastAtt is null only when i is 0, which the i>0 test guards.
                if(i>0 && lastAtt.equals(att)) {
                    continue;
                }
                lastAtt = att;
                if(firstValue) {
                    firstValue = false;
                } else {
                    sb.append(",");
                }
                String attString = att.getString();
                // string attribute
                if (att.getType() == 7) {
                    sb.append("\'");
                    // Single quotes are doubled as SQL string literals require, so O'Hare becomes
                    // 'O''Hare'; non-string values are written unquoted.
                    attString = attString.replaceAll("'","''");
                    sb.append(attString);
                    sb.append("\'");
                } else {
                    sb.append(attString);
                }

                itemcount++;
                
                // When a list reaches MAX_IN_CONDITIONS items it is closed and a fresh WHERE ...
                // IN ( is started; with a limit of 3 and values 1,2,3,4 this yields WHERE c IN
                // (1,2,3) and WHERE c IN (4).
                if (itemcount % MAX_IN_CONDITIONS == 0) {
                    sb.append(")");
                    m_whereClauseArray.add(sb);
                    sb = new StringBuffer(" WHERE ");
                    sb.append(columnQuote+m_bindJoinCols[0]+columnQuote);
                    sb.append(" IN (");
                    itemcount = 0;
                    firstValue = true;
                }
                
            }
            // A trailing partial list is added only if it holds items, so an empty tab list adds
            // no clause.
            if (itemcount > 0) {
                sb.append(")");
                m_whereClauseArray.add(sb);
            }

        } else {

            StringBuffer sb = new StringBuffer(" WHERE ");
            int itemcount = 0;
            Feature compFeature;
            // lastAtt is a separate array holding the previous feature's element references,
            // because atts is reused and overwritten for each feature.
            Attribute[] lastAtt = new Attribute[m_bindJoinCols.length];
            boolean firstValue=true;

            Attribute[] atts = new Attribute[m_bindJoinCols.length];
            Attribute att;

            for(int i=0; i<m_tabFeatures.size(); i++) {
                compFeature = (Feature) m_tabFeatures.get(i);

                for (int col = 0; col<m_bindJoinCols.length; col++) {
                    atts[col] = compFeature.getAttribute(m_tabFSJoinIndexes[col]);
                }

                // Arrays.equals compares element by element with equals, so a repeat is detected
                // across all join columns at once.
                if(i>0 && Arrays.equals(lastAtt, atts)) {
                    // current tab feature has same attributes as the last one - do not add a where clause
                    continue;
                }

                // copy current attributes to the lastAtt attributes
                for (int j=0; j<atts.length; j++) {
                    lastAtt[j] = atts[j];
                }

                if(firstValue) {
                    firstValue = false;
                } else {
                    sb.append(" OR ");
                }
                sb.append("(");
                boolean firstBindColumn = true;
                for (int i1=0; i1<atts.length; i1++) {
                    att = atts[i1];
                    // This branch renders values with toString, while the single-column branch
                    // uses getString.
                    String attString = att.toString();

                    if (firstBindColumn) {
                        firstBindColumn = false;
                    } else {
                        sb.append(" AND ");
                    }
                    
                    sb.append(columnQuote+m_bindJoinCols[i1]+columnQuote);

                    sb.append("=");
                    // string attribute
                    if (att.getType() == 7) {
                        sb.append("\'");
                        attString = attString.replaceAll("'","''");
                        sb.append(attString);
                        sb.append("\'");
                    } else {
                        sb.append(attString);
                    }

                }
                sb.append(")");
                itemcount++;

                // Groups are chunked at MAX_WHERE_CONDITIONS; for columns a and b one clause reads
                // WHERE (a=1 AND b='x') OR (a=2 AND b='y').
                if (itemcount % MAX_WHERE_CONDITIONS == 0) {
                    m_whereClauseArray.add(sb);
                    sb = new StringBuffer(" WHERE ");
                    itemcount = 0;
                    firstValue = true;
                }
            }
            if (itemcount > 0) {
                m_whereClauseArray.add(sb);
            }
        }
        
        if (MXJLog.getLog().isDebugEnabled()) {
            MXJLog.getLog().debug("Number of SQL where statements: " + m_whereClauseArray.size());
        }

    }

    /**
     * Returns the advanced result set itself as a non-null sign that a row is current, or null
     * when the set is exhausted or already closed.
     */
    private ResultSet nextBindFeature() throws Exception {
    	if (m_rset == null) {
    		return null;
    	}
        boolean moreFeatures = m_rset.next();

        if (moreFeatures) {
            return m_rset;
        }

        return null;
    }

    private void getBindAttributes(Attribute[] dataAtts, Attribute[] joinAtts, Rendition featureRendition, Rendition labelRendition) throws Exception {

        // Columns are found from the result set metadata on each call, so the query may return
        // them in any order.
        ResultSetMetaData metaData = m_rset.getMetaData();
        int colCount = metaData.getColumnCount();

        String colName = null;
        int colType;
        int i1;
        Attribute att;
        int colIdx=-1;
        // Bind data columns come last in the combined table info, so subtracting this offset maps
        // a combined index to a buffer slot; with 5 tab columns and 3 bind columns the offset is 5
        // and combined index 6 lands in slot 1.
        int bindColIdx = m_FeatureSetTableInfo.getColumnCount() - m_FeatureSetTableInfo.getBindColumnNames().length;

        for (int i=1; i<=colCount; i++) {
            colName = metaData.getColumnName(i).trim();

            colType = convertColType(metaData.getColumnType(i), metaData.getColumnTypeName(i));

            att = getResultSetAttribute(m_rset, colName, colType);

            // get join column attributes
            int joinIdx=-1;
            boolean foundCol = false;
            // joinIdx is assigned after each test inside the body, so when a match ends the loop
            // it holds the matching position, not the incremented counter.
            for (i1=0; i1<m_bindJoinCols.length && !foundCol; i1++) {
                foundCol = colName.equalsIgnoreCase(m_bindJoinCols[i1]);
                joinIdx = i1;
            }
            if (foundCol) {
                // join column found
                joinAtts[joinIdx] = att;
                continue;
            }

            // set databinding data attributes
            if (!m_FeatureSetTableInfo.isTABAttribute(colName)) {
                // Columns sharing a name with a tab column are left to the tab feature; columns
                // absent from the combined table info, such as those excluded by columnNames, give
                // -1 and are dropped.
                colIdx = m_FeatureSetTableInfo.getColumnIndex(colName);
                if (colIdx != -1) {
                    dataAtts[colIdx - bindColIdx] = att;
                }
            }

            // A configured rendition column is parsed into the shared feature rendition; with none
            // configured the rendition is cleared, once for every column of the row.
            if (m_tdHelper.getRenditionColumn() != null && colName.equalsIgnoreCase(m_tdHelper.getRenditionColumn())) {
                featureRendition.set(RenditionFactory.createRenditionFromString(m_rset.getString(i), m_tdHelper.getRenditionType()));
            } else if (m_tdHelper.getRenditionColumn() == null) {
                featureRendition.set(null);
            }

            // The label rendition follows the same rule with its own column and type.
            if (m_tdHelper.getLabelRenditionColumn() != null && colName.equalsIgnoreCase(m_tdHelper.getLabelRenditionColumn())) {
                labelRendition.set(RenditionFactory.createRenditionFromString(m_rset.getString(i), m_tdHelper.getLabelRenditionColumnType()));
            } else if (m_tdHelper.getLabelRenditionColumn() == null) {
                labelRendition.set(null);
            }

        }
    }

    /**
     * Reads a column by name and wraps it as an Attribute according to the type code, keeping SQL
     * NULL as a null of the matching type.
     */
    private Attribute getResultSetAttribute(ResultSet rset, String columnName, int colType) throws Exception {
        Attribute att = new Attribute(0);

        // colType is an attribute type code as returned by convertColType
        switch (colType) {
            // Code 2 shares the integer path, though convertColType itself never returns 2.
            case 2:
            case 4: {
                // getLong returns 0 for SQL NULL, so wasNull is needed to keep a null distinct from
                // a real 0. The same holds for the other primitive getters below. A BIGINT value
                // beyond the int range is read as a double.
                long value = rset.getLong(columnName);
                // For example 3000000000 casts to -1294967296 as an int, so the equality fails and
                // the value is stored as 3.0E9.
                if (value == (int) value) {
                    att.set((int) value);
                } else {
                    att.set((double) value);
                }
                if (rset.wasNull()) {
                    att.set((Integer) null);
                }
                break;
            }
            case 5:
            case 6:
            case 9: {
                att.set(rset.getDouble(columnName));
                if (rset.wasNull()) {
                    att.set((Double) null);
                }
                break;
            }
            case 7: {
                String str = rset.getString(columnName);
                // Strings are trimmed, which removes the padding of fixed-width CHAR columns; a
                // null stays null.
                str = (str==null) ? str : str.trim();
                att.set(str);
                break;
            }
            case 8: {
                // getDate yields null for SQL NULL, so no wasNull check is needed here.
                att.set(rset.getDate(columnName));
                break;
            }
            case 3: {
                att.set(rset.getShort(columnName));
                if (rset.wasNull()) {
                    att.set((Integer)null);
                }
                break;
            }
            case 1: {
                att.set(rset.getBoolean(columnName));
                if (rset.wasNull()) {
                    att.set((Boolean)null);
                }
                break;
            }
            default: {
                att.set("Type unknown");
                break;
            }
        }
        return att;
    }

    protected int convertColType(int sqlType, String typeName) {
        // convert SQL types to Attribute type codes
        int colType = -1;
        switch (sqlType) {
            case Types.BIT:
                colType = 1;
                break;
            case Types.CHAR:
            case Types.VARCHAR: {
                colType = 7;
                break;
            }
            case Types.NUMERIC: {
                colType = 9;
                break;
            }
            case Types.DECIMAL: {
                colType = 9;
                break;
            }
            case Types.BIGINT:
            case Types.INTEGER: {
                colType = 4;
                break;
            }
            case Types.SMALLINT: {
                // A SMALLINT whose driver type name is exactly boolean is read as a boolean; any
                // other SMALLINT gets 3.
                colType = (typeName.equals("boolean")) ? 1 : 3;
                break;
            }
            case Types.FLOAT: {
                colType = 5;
                break;
            }
            case Types.REAL:
            case Types.DOUBLE: {
                colType = 6;
                break;
            }
            // DATE, TIME and TIMESTAMP all map to 8, which getResultSetAttribute reads with
            // getDate.
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP: {
                colType = 8;
                break;
            }
            default: {
                break;
            }
        }

        // Stays -1 for any type not listed, for example BINARY, which getResultSetAttribute
        // turns into a placeholder string.
        return colType;
    }

    /**
     *
     * sets member variable (m_curTabFeature)
     * @throws Exception
     */
    private void getNextTabFeature() throws Exception {
        // The post-increment leaves m_tabIndex on the following feature; once the list is
        // exhausted the current feature becomes null and the index stays put.
        m_curTabFeature = m_tabIndex>=m_tabFeatures.size() ? null : (ComparableFeature)m_tabFeatures.get(m_tabIndex++);
    }

    @Override
    public Rendition getRendition() throws Exception {
        return m_tabFSRendition;
    }

    // get dataset information:
    @Override
    public TableInfo getTableInfo() throws Exception {
        return m_FeatureSetTableInfo;
    }


    /**
     * Use Table info of tab table and bind table to create table info for this feature set.
     * Bind table columns whose names already exist in the tab table are not added.
     * @param tablainfo the binding table info
     * @param columnNames the bind table columns to include, or null for all
     * @throws Exception
     */
    private void initFeatureSetTableInfo(TableInfo tablainfo, String[] columnNames) throws Exception {
        // Sized for every tab column plus every non-join bind column, the largest possible result,
        // and trimmed below when columns are skipped.
        String[] allColumnNames = new String[m_tabFSTableInfo.getColumnCount() + tablainfo.getColumnCount() - m_bindJoinCols.length];
        int[] allColumnTypes = new int[allColumnNames.length];

        int addedCols = 0;

        // Tab columns keep their original positions at the front.
        for (int i=0; i<m_tabFSTableInfo.getColumnCount(); i++) {
            allColumnNames[i] = m_tabFSTableInfo.getColumnName(i);
            allColumnTypes[i] = m_tabFSTableInfo.getColumnType(i);
            addedCols++;
        }

        int curColIdx = m_tabFSTableInfo.getColumnCount();
        int firstDataBindCol = -1;
        for (int i=0; i<tablainfo.getColumnCount(); i++) {

            String curColName = tablainfo.getColumnName(i);

            // check to see if this is a join column
            boolean isJoinCol=false;
            for (int j=0; j<m_bindJoinCols.length && !isJoinCol; j++) {
                isJoinCol = m_bindJoinCols[j].equalsIgnoreCase(curColName);
            }
            if (isJoinCol) {
                // join column already exists in tab table
                continue;
            }

            if (columnNames!=null) {
                // check to see if this column name is in the columnNames array
                boolean found=false;
                for (int j=0; j<columnNames.length && !found; j++) {
                    found = columnNames[j].equalsIgnoreCase(curColName);
                }
                if (!found) {
                    // this column name is not in the columnNames array - skip it
                    continue;
                }
            }

            // Bind columns whose names already exist in the tab table are dropped, so each name
            // appears once.
            if (m_tabFSTableInfo.getColumnIndex(curColName) == -1) {
                // the databinding table attribute does not exist in the tab
                if (firstDataBindCol == -1) {
                    // firstDataBindCol marks where bind data columns start and stays -1 if none
                    // are added.
                    firstDataBindCol = curColIdx;
                }

                allColumnNames[curColIdx] = curColName;
                allColumnTypes[curColIdx++] = tablainfo.getColumnType(i);
                addedCols++;
            }

        }

        // For example 4 tab columns and a 6-column bind table with 1 join column give 9 slots; if
        // columnNames keeps 2 bind columns, addedCols is 6, the arrays are cut to 6 and
        // firstDataBindCol is 4.
        if (addedCols < allColumnNames.length) {
            // trim allColumnNames and allcolumnTypes arrays
            String[] trimmedColNames = new String[addedCols];
            int[] trimmedColTypes = new int[trimmedColNames.length];
            for (int i=0; i<addedCols; i++) {
                trimmedColNames[i] = allColumnNames[i];
                trimmedColTypes[i] = allColumnTypes[i];
            }
            allColumnNames = trimmedColNames;
            allColumnTypes = trimmedColTypes;
        }

        m_FeatureSetTableInfo = new DataBindingTableInfo("", m_tabFSTableInfo.getCoordSys(), allColumnNames, allColumnTypes, firstDataBindCol, m_tabFSTableInfo.getPrimaryKeyInfo(), m_tabFSTableInfo.hasRaster(), m_tabFSTableInfo.getBounds());

    }

    @Override
    public boolean isRewindable() {
        return true;
    }

    @Override
    public void rewind() throws Exception {
        // Restarts the tab list from its first feature and reissues the bind query on a fresh
        // scrollable statement, since bindTableRewind relies on beforeFirst.
        m_tabIndex = 0;
        m_curTabFeature = null;
        if (MXJLog.getLog().isDebugEnabled()) {
            MXJLog.getLog().debug("Databinding SQL - rewind: " + m_sql);
        }
        try {
            if (m_rset != null) {
                // The old result set and its statement are closed first so they are not left open
                // on the held connection.
                closeResultSet();
            }
            Statement stmt = m_conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
            m_rset = stmt.executeQuery(m_sql);
        } catch (SQLException e) {
            dispose();
            throw e;
        }
    }

    private TableInfo m_tabFSTableInfo = null;
    private Rendition m_tabFSRendition = null;
    /**
     * Sorted ComparableFeature list walked by m_tabIndex; built once in each constructor and
     * nulled by dispose.
     */
    private ArrayList m_tabFeatures = null;
    /**
     * Parallel to m_bindJoinCols: entry i is the tab attribute index compared with bind join
     * column i.
     */
    private int m_tabFSJoinIndexes[] = null;
    private ResultSet m_rset = null;
    private String[] m_bindJoinCols = null;
    private int[] m_bindJoinColType = null;
    private final String m_sql;

    /**
     * Reused buffers overwritten by getBindAttributes for every bind row examined; this one holds
     * data columns, the next one join columns.
     */
    private Attribute[] m_bindDataAttributes;
    private Attribute[] m_bindJoinAttributes;
    /**
     * Renditions reused across rows and handed to each DataBindingFeature built.
     */
    private Rendition m_featureRendition = new RenditionImpl();
    private Rendition m_labelRendition = new RenditionImpl();

    private Connection m_conn = null;
    private JDBCDataProvider m_bindDP = null;
    private DataBindingTableInfo m_FeatureSetTableInfo = null;
    private DataBindingTableDescHelper m_tdHelper = null;
    /**
     * Receives the WHERE clauses that buildWhereClauses builds.
     */
    private ArrayList m_whereClauseArray = null;

    /**
     * Position of the next tab feature to hand out; reset to 0 by rewind.
     */
    private int m_tabIndex = 0;
    private ComparableFeature m_curTabFeature = null;

    static {
        String maxItems = null;
        try {
            // A SecurityException while reading the property falls back to 900; a non-numeric
            // value makes parseInt throw in the finally block and fails class initialization.
            maxItems = System.getProperty("com.zalberio.max.where.items","900");
        } catch(Exception e) {
            maxItems = "900";
        } finally {
        	MAX_WHERE_CONDITIONS = Integer.parseInt(maxItems);
        }
        
        maxItems = null;
        try {
            maxItems = System.getProperty("com.zalberio.max.in.items","900");
        } catch(Exception e) {
            maxItems = "900";
        } finally {
            MAX_IN_CONDITIONS = Integer.parseInt(maxItems);
        }
        if (MXJLog.getLog().isDebugEnabled()) {
            MXJLog.getLog().debug("Max where conditions used per sql statement: " + MAX_WHERE_CONDITIONS);
            MXJLog.getLog().debug("Max number of conditions for an in list: " + MAX_IN_CONDITIONS);
        }
    }

    private void closeResultSet() throws SQLException {
        // The statement is fetched before the result set is closed and then closed too, so a
        // reissued query leaves no statement open; callers must ensure m_rset is non-null.
        Statement stmt = m_rset.getStatement();
        m_rset.close();
        m_rset = null;
        if (stmt != null) {
            stmt.close();
        }
    }

    private void bindTableRewind() throws SQLException {
        // beforeFirst needs a scrollable result set, as made by the scroll-insensitive statements
        // in the constructors and rewind.
        m_rset.beforeFirst();
    }
}

/*
 * Builds a feature layer over a JDBC table whose point positions come from two X/Y columns. The
 * constructor reads the X and Y column names from table metadata. load picks a table descriptor
 * from a custom query, the X/Y columns or the bare table, connects it through an XY data provider
 * with an optional user and password, and inserts it at index 0. When a query is set, load then
 * creates the QueryBuilder class named in metadata and tunes it for the driver. For sub-query
 * builders, it also runs a trial search to decide whether X/Y columns must be added.
 */
package com.obbelio.map.loader;

import com.obbelio.map.dp.jdbc.xy.XYTableDescHelper;
import com.obbelio.map.om.Table;
import com.obbelio.map.util.MIConnectionsUtils;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.xy.XYDataProviderHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XYJDBCTabLoader extends AbstractJDBCTabLoader
{
    private static Log log = LogFactory.getLog(XYJDBCTabLoader.class);

    /**
     * Either name may be null, in which case load falls back to the bare-table descriptor unless a
     * query is set.
     */
    String xColumn, yColumn;


    public XYJDBCTabLoader(Table jdbcTable)
            throws Exception
    {
        super(jdbcTable);

        this.xColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\XY\\XColumn");
        this.yColumn = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\XY\\YColumn");
    }


    public FeatureLayer load(MapJ mapj, String name)
            throws Exception
    {

        FeatureLayer layer = null;
        TableDescHelper tdHelper = null;


        if (query != null)
        {
            // The rectangle-search marker is stripped from the query. A rendition column and type
            // are passed only when both are set, otherwise null and RenditionType.none, and the
            // label rendition follows the same rule.
            tdHelper = new XYTableDescHelper(AbstractQueryBuilder.removeSearchWithninRectangleQueryMark(query), idColumns, xColumn,
                    yColumn, renditionColumn != null && renditionType != null ? renditionColumn : null, renditionColumn != null && renditionType != null ? renditionType : RenditionType.none,
                    labelRenditionColumn != null && labelRenditionType != null ? labelRenditionColumn : null, labelRenditionColumn != null && labelRenditionType != null ? labelRenditionType : RenditionType.none,
                    coordSys);
        } else if (xColumn != null && yColumn != null)
        {
            tdHelper = new XYTableDescHelper(table, owner, quotes, xColumn, yColumn,
                    renditionColumn != null && renditionType != null ? renditionColumn : null, renditionColumn != null && renditionType != null ? renditionType : RenditionType.none,
                    labelRenditionColumn != null && labelRenditionType != null ? labelRenditionColumn : null, labelRenditionColumn != null && labelRenditionType != null ? labelRenditionType : RenditionType.none,
                    idColumns, coordSys);
        } else
            tdHelper = new XYTableDescHelper(table, owner, quotes);


        DataProviderHelper dpHelper = null;
        Properties properties = null;
        // Properties are built only for a non-empty user, so a password without a user is dropped
        // and the provider gets null properties.
        if (user != null && !user.equals(""))
        {
            properties = new Properties();
            properties.setProperty("user", user);
        }
        if (password != null && properties != null)
            properties.setProperty("password", password);
        dpHelper = new XYDataProviderHelper(url, properties, driver);

        LocalDataProviderRef ref = new LocalDataProviderRef(dpHelper);

        layer = (FeatureLayer) mapj.getLayers().insertLayer(ref, tdHelper, 0, name);

        /*
       *  QueryBuilder
       */
        String className = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\QueryBuilder");

        log.debug("load query=" + query);

        // The URL must contain at least one colon; for "jdbc:mipool:poolA", urlParts[1] is
        // "mipool" and urlParts[2] names the pool.
        String[] urlParts = url.split(":");
        MIConnectionsUtils mipoolUtils = MIConnectionsUtils.getMIConnectionsUtils();
        Properties props = null;

        String driverName = null;
        if (jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Driver") != null)
            driverName = jdbcTable.getMetadata().get("\\KOREM\\JDBC\\Driver").toLowerCase();
          
        if (urlParts[1].toLowerCase().equals("mipool"))
        {
            // A driver named in the pool's properties overrides the metadata driver name.
            props = mipoolUtils.getProperties(urlParts[2]);
            if (props != null && props.get("driver") != null)
                driverName = ((String) props.get("driver")).toLowerCase();
        }


        if (query != null)
        {
            // The QueryBuilder metadata entry must name a QueryBuilderExt class with a no-argument
            // constructor whenever a query is set.
            QueryBuilderExt qb = (QueryBuilderExt) Class.forName(className).newInstance();
            // For PostgreSQL drivers, lower-casing is turned off on AbstractQueryBuilder
            // instances.
            if (driverName != null && driverName.contains("postgres") && qb instanceof AbstractQueryBuilder)
                ((AbstractQueryBuilder) qb).setLowerCase(false);
            qb.setQuery(query);
            qb.setSearchWithinRectangleWhereClause(searchWithinRectangleWhereClause);
            layer.setQueryBuilder(qb);

            // With quotes on, the builder must be an AbstractQueryBuilder, or this cast throws
            // ClassCastException.
            if (quotes)
                ((AbstractQueryBuilder) qb).setQuoteChar("\"");

            if (qb instanceof XYQueryBuilderWithSubQueries)
            {
                FeatureSet fs = null;
                try
                {
                    //test query and check exception
                    fs = layer.searchAll(new ArrayList(), new QueryParams(SearchType.mbr, true, false, false, false, false));
                } catch (Exception e)
                {
                    if (needXY(e))
                        ((XYQueryBuilderWithSubQueries) qb).setAddXY(true);
                } finally
                {
                    if (fs != null)
                        try
                        {
                            // Disposal errors are logged, not rethrown, so the layer is still
                            // returned.
                            fs.dispose();
                        } catch (Exception e)
                        {
                            log.error("", e);
                        }
                }
            }

        }

        return layer;

    }


    /**
     * Returns true only when the exception message contains the Oracle codes ORA-00904 or
     * ORA-06553, compared case-insensitively. A null message gives false.
     */
    protected boolean needXY(Exception e)
    {
        if (e.getMessage() == null)
            return false;
        return e.getMessage().toLowerCase().indexOf("ora-00904") != -1 || e.getMessage().toLowerCase().indexOf("ora-06553") != -1;
    }
}

/*
 * Builds a TableInfo that describes the columns of a PostGIS table or select query. It runs the
 * query for one row and reads the result set metadata. Rendition, label, spatial and geometry-type
 * columns are dropped, and the primary key names are mapped to positions among the columns that
 * remain. The result is wrapped in a dynamic proxy whose getBounds runs an ST_Extent query over
 * the spatial column on every call. Every query gets its own connection from the ConnectionBuilder
 * and closes it afterwards.
 */
package com.obbelio.dp.postgis;

import com.obbelio.dp.postgis.geom.GeometryUtils;
import com.obbelio.dp.postgis.util.ConnectionBuilder;
import com.obbelio.dp.postgis.util.TableInfoUtil;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.util.DoubleRect;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.Polygon;
import org.postgis.binary.BinaryParser;

public class TableInfoFactory {

    private static Log log = LogFactory.getLog(TableInfoFactory.class);

    public static TableInfo createTableInfo(PostGISTableDescHelper helper,
                                            final ConnectionBuilder cb) throws Exception {

        log.trace("createTableInfo(PostGISTableDescHelper helper, Connection connection)");

        String query = helper.getQuery();

        // Anything that does not start with "select" (ignoring case and surrounding spaces) is
        // taken as a table name and wrapped in a double-quoted identifier, so its case is kept;
        // "Roads" becomes select * from "Roads".
        if (!query.toLowerCase().trim().startsWith("select")) {
            query = "select * from \"" + query + "\"";
        }

        Connection connection = cb.getConnection();

        try {
            Statement st = connection.createStatement();
            try {

                // Only the metadata is needed, so at most one row is fetched.
                st.setMaxRows(1);

                log.debug("Building tableinfo with base query:" + query);

                ResultSet rs = st.executeQuery(query);

                // The metadata is read in full before the finally blocks close the statement and
                // the connection, and the returned TableInfo holds no reference to this
                // connection.
                return createTableInfo(helper, cb, rs.getMetaData());

            }

            finally {
                st.close();
            }
        }

        finally {
            connection.close();
        }
    }

    public static TableInfo createTableInfo(PostGISTableDescHelper helper,
                                            final ConnectionBuilder cb,
                                            ResultSetMetaData meta) throws Exception {
        log.trace("createTableInfo(PostGISTableDescHelper helper, ResultSet rs)");

        log.debug("Building tableinfo from a resultset");

        String name = helper.getQuery();
        List pkNames = Arrays.asList(helper.getPrimaryKeyColumns());
        List pkIndexes = new ArrayList();
        List columnNames = new ArrayList();
        List types = new ArrayList();

        // JDBC column numbers start at 1.
        for (int i = 1; i <= meta.getColumnCount(); i++) {

            String columnName = meta.getColumnName(i);

            log.trace("columname=" + columnName);

            int sqlType = meta.getColumnType(i);

            // Matches ignore case. A skipped column adds neither a name nor a type, so later
            // positions count only the kept columns; with columns id, geom, name and geom as the
            // spatial column, the names are [id, name].
            if (columnName.equalsIgnoreCase(helper.getRenditionColumn())
                    || columnName.equalsIgnoreCase(helper.getLabelRenditionColumn())
                    || columnName.equalsIgnoreCase(helper.getSpatialColumn())
                    || columnName.equalsIgnoreCase(GeometryUtils.PGGEOMETRY_TYPE_ALIAS)) {
                continue; // skip rendition, spatial and type columns
            }

            log.debug("column type from resultsetmetadata:"
                    + meta.getColumnTypeName(i));

            types.add(new Integer(TableInfoUtil.toTableInfoType(sqlType)));
            columnNames.add(columnName);
        }

        // Key indexes follow the order of the helper's key list and refer to positions in
        // columnNames. A key name that matches no kept column adds nothing.
        for (int i = 0; i < pkNames.size(); i++) {
            String pkname = (String) pkNames.get(i);
            for (int j = 0; j < columnNames.size(); j++) {
                String columnName = (String) columnNames.get(j);
                if (pkname.equalsIgnoreCase(columnName)) {
                    pkIndexes.add(new Integer(j));
                    log.trace("id column columname=" + columnName);
                }
            }
        }

        final TableInfo tableInfo = new TableInfoImpl(
                name,
                helper.getCoordSys(),
                (String[]) columnNames.toArray(new String[0]),
                convert((Integer[]) types.toArray(new Integer[0])),
                columnNames.size(),
                convert((Integer[]) pkIndexes
                        .toArray(new Integer[0])), false);

        // proxy the bounding box function of the tableinfo

        String bboxSource = helper.getQuery();
        // The same table-name wrapping as in the connection-based overload, because this overload
        // can be called directly with metadata.
        if (!bboxSource.toLowerCase().trim().startsWith("select")) {
            bboxSource = "select * from \"" + bboxSource + "\"";
        }

        // For table roads and spatial column geom this is select ST_AsBinary(ST_extent(geom quoted
        // by TableInfoUtil.quote)) from (select * from "roads") a. PostgreSQL needs the alias a on
        // a subquery in FROM.
        final String bboxQuery =
                "select ST_AsBinary(ST_extent("
                        + TableInfoUtil.quote(helper.getSpatialColumn())
                        + ")) from (" + bboxSource + ") a";

        // The proxy implements only the TableInfo interface, so callers cannot cast it to
        // TableInfoImpl.
        TableInfo proxyTableInfo = (TableInfo) Proxy.newProxyInstance(
                TableInfo.class.getClassLoader(),
                new Class[]{TableInfo.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method,
                                         Object[] args) throws Throwable {

                        // The match is by method name only, so the arguments of getBounds are
                        // ignored. Nothing is cached: each call runs the extent query again.
                        if (method.getName().equals("getBounds")) {
                            log.debug("using proxied getBounds");

                            DoubleRect base = new DoubleRect();

                            Connection connection = cb.getConnection();
                            try {

                                Statement stmt = connection.createStatement();
                                try {

                                    ResultSet rs = stmt.executeQuery(bboxQuery);
                                    if (rs.next()) {
                                        InputStream wkb = rs.getBinaryStream(1);
                                        // An extent over no rows is null; the rectangle is then
                                        // returned as constructed.
                                        if (wkb == null) {
                                            return base;
                                        }
                                        // initBounds runs only once the extent is known to be
                                        // non-null, so that the merges below set the rectangle.
                                        base.initBounds();

                                        Polygon box =
                                                (Polygon) new BinaryParser()
                                                        .parse(GeometryUtils
                                                                .extractBinaryArray(wkb));

                                        // Only ring 0 is read. For corners
                                        // (0,0),(10,0),(10,5),(0,5),(0,0) the rectangle spans x
                                        // 0..10 and y 0..5.
                                        for (int i = 0; i < box.getRing(0)
                                                .numPoints(); i++) {

                                            base.merge(
                                                    box.getRing(0)
                                                            .getPoint(i).x,
                                                    box.getRing(0).getPoint(i).y);

                                        }
                                    }

                                    // When the query returns no row, the rectangle is returned as
                                    // constructed.
                                    return base;
                                }

                                finally {
                                    stmt.close();
                                }
                            }

                            finally {
                                connection.close();
                            }

                        }

                        else {
                            try {
                                // Every other method goes to the wrapped TableInfoImpl. Unwrapping
                                // InvocationTargetException lets callers see the original
                                // exception.
                                return method.invoke(tableInfo, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }

                    }
                });

        return proxyTableInfo;

    }

    /**
     * Unboxes element by element into a new array of the same length.
     */
    private static int[] convert(Integer[] objs) {
        int[] nats = new int[objs.length];

        for (int i = 0; i < nats.length; i++) {
            nats[i] = objs[i].intValue();
        }

        return nats;
    }

}

/*
 * Struts action that turns a MapInfo table linked to a database into a set of connection and query
 * properties for editing. The execute method resolves the requested file and checks three things:
 * it must be a TableNode, the session principal must hold "owner" permission, and it must open as
 * a table of type "odbc". Each failed check redirects to the fail page with an error code.
 * loadMetaDataMIConnectionInfo reads the table's JDBC metadata entries and fills the Properties
 * with the connection details, the database version, the access type, columns, rendition settings
 * and a final select query. Only after all of this succeeds is the Properties stored in the
 * session under "dBconnectionProperties", where DisplayJDBCTableCoordSysAction reads it.
 */
package com.obbelio.map.geobase;

import com.obbelio.acl.PermissionImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.geobase.node.TableNode;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.parser.wor.MapInfoTableUtils;
import com.obbelio.map.util.MIConnectionsUtils;
import com.obbelio.map.util.MapBasicStyleUtils;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * utility should be with an exception if we cannot open the MIConnection<br>
 * Clean that code
 */
public class LoadMetaDataMIConnectionInfoAction extends Action {
    private static Log log = LogFactory.getLog(LoadMetaDataMIConnectionInfoAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        // The bag is filled step by step and reaches the session only at the end, so any failure
        // leaves the previous session value in place.
        Properties prop = new Properties();
        try {
            String description = "";
            String root = request.getParameter ("root");
            String folder = request.getParameter ("folder");
            String[] params = request.getParameterValues ("params");
            // Only the first "params" value is used; without the parameter this throws, and the
            // catch below forwards to the fail page.
            java.io.File file = new java.io.File (RootReference.getAbsolutePath (root, params[0]));
            // The fail URL is absolute, built from the scheme, the Host header and the context
            // path. It carries the encoded folder and root so the fail page can go back, and each
            // check below appends its own "&error=" code before redirecting.
            String failPage = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath()
                    + mapping.findForward ("/map.geobase.LoadMetaDataMIConnectionInfo.fail").getPath()
                    + "?folder=" + URLEncoder.encode(folder, "utf-8")
                    + "&root=" + URLEncoder.encode(root, "utf-8");

            // Verify if TableNode
            NodeFactory nodeFactory = new NodeFactory();
            if (!(nodeFactory.getNode (file.getCanonicalPath()) instanceof TableNode))
                return new ActionForward(failPage + "&error=notAConnection", true);

            // Verify permission
            boolean b = SharedTable.checkPermission (file.getCanonicalPath(),
                    (Principal) request.getSession().getAttribute ("user.principal"),
                    new PermissionImpl ("owner"));
            // The check needs the "owner" permission for the principal stored in the session as
            // "user.principal".
            if (!b) {
                return new ActionForward(failPage + "&error=owner", true);
            }

            // Open the table
            file = new java.io.File (MapInfoTableUtils.verifyPathExtension (file.getCanonicalPath()));
            MapInfoTable miTable = new MapInfoTable();
            miTable.open(file);
            // A null type is rejected as well as any type other than "odbc", ignoring case.
            if (miTable.getType() == null || !miTable.getType().equalsIgnoreCase ("odbc"))
                return new ActionForward(failPage + "&error=notAConnection", true);

            // generic names
            String tableName = file.getName();
            // The name is cut at the first ".tab" in any case, so "Roads.TAB" gives "Roads". A
            // name without ".tab" gives index -1, which throws in substring and ends in the fail
            // forward.
            int index = tableName.toLowerCase().indexOf (".tab");
            tableName = tableName.substring (0, index);
            prop.put ("newMapInfoFileName", tableName);
            prop.put ("rewrite", tableName);

            // load informations
            this.loadMetaDataMIConnectionInfo(miTable, request, prop);

            // stores the table
            request.getSession().setAttribute("dBconnectionProperties", prop);
        } catch (Exception e) {
            // Any exception, including a failed metadata load, forwards without redirect to the
            // fail path, without the folder, root or error parameters.
            log.error("", e);
            String path = mapping.findForward("/map.geobase.LoadMetaDataMIConnectionInfo.fail").getPath();
            return new ActionForward(path, false);
        }

        String path = mapping.findForward("/map.geobase.LoadMetaDataMIConnectionInfo.success").getPath();
        // The flag tells the success page that the session properties were just loaded.
        path = path + "?fromLoadMetaDataMIConnectionInfo=true" ;
        return new ActionForward(path, false);
    }

    /**
     * @param request
     * @param prop is filed by that method
     * @throws Exception
     */
    public void loadMetaDataMIConnectionInfo(MapInfoTable mit,
                                             HttpServletRequest request, Properties prop) throws Exception {

        // Root and folder are stored as received, still URL-encoded;
        // DisplayJDBCTableCoordSysAction decodes them.
        String root = request.getParameter ("root");
        String folder = request.getParameter ("folder");

        // the root param
        prop.put ("root", root);
        prop.put ("folder", folder);

        // db connection exists
        String user = null;
        String password = null;
        String driver = null;
        String jdbcUrl = mit.getMetadata().get("\\KOREM\\JDBC\\URL");

        // A pooled URL names a shared connection: "jdbc:mipool:sales" gives the name "sales", and
        // the real url, user, password and driver come from that pool entry.
        if ((jdbcUrl != null) && jdbcUrl.startsWith("jdbc:mipool:")) {
            String miName = jdbcUrl.substring( "jdbc:mipool:".length());
            Properties connectionProperties = MIConnectionsUtils.getMIConnectionsUtils().getProperties(miName);
            jdbcUrl = connectionProperties.getProperty("url");
            user = connectionProperties.getProperty("user");
            password = connectionProperties.getProperty("password");
            driver = connectionProperties.getProperty("driver");
        } else {
            // must recreate connection !?
            prop.put("manualConnection", "true");
            if (mit.getMetadata().get("\\KOREM\\JDBC\\Host") != null) {
                prop.put("host", mit.getMetadata().get("\\KOREM\\JDBC\\Host"));
            }

            if (mit.getMetadata().get("\\KOREM\\JDBC\\Port") != null) {
                prop.put("port", mit.getMetadata().get("\\KOREM\\JDBC\\Port"));
            }

            driver = mit.getMetadata().get("\\KOREM\\JDBC\\Driver");
            user = mit.getMetadata().get("\\KOREM\\JDBC\\User");
            password = StringUtil.decode(mit.getMetadata().get("\\KOREM\\JDBC\\Password"));
        }

        // Properties rejects null values with NullPointerException, so a missing url, driver, user
        // or password ends the load here and execute takes the fail path.
        prop.put("url", jdbcUrl);
        prop.put("driver", driver);
        prop.put("user", user);
        prop.put("password", password);

        // rendition type and loader
        if (mit.getMetadata().get( "\\KOREM\\JDBC\\RenditionType") != null) {
            prop.put( "renditionType", mit.getMetadata().get( "\\KOREM\\JDBC\\RenditionType"));
        }

        String databaseVersion = prop.getProperty("database.version");
        java.util.Properties connProp  = new java.util.Properties();
        connProp.setProperty("user", user);
        connProp.setProperty("password", password);
        // A live connection is opened to read the product version. The version is stored and then
        // used to choose the access type.
        java.sql.DatabaseMetaData databaseMetaData = AutoConnectionAction.getDatabaseMetaData(
                driver, jdbcUrl, connProp);
        databaseVersion = databaseMetaData.getDatabaseProductVersion();
        prop.setProperty("database.version", databaseVersion);

        // The access type comes from the table's loader entry together with the driver and
        // version; when no configured type matches, the call throws and the load fails.
        String accessType = findAccessTypeFromLoader(mit.getMetadata().get("\\KOREM\\JDBC\\Loader"),
                databaseVersion,
                driver);
        prop.put("accessType", accessType);

        // instance
        if (mit.getMetadata().get("\\KOREM\\JDBC\\Instance") != null) {
            prop.put("instance", mit.getMetadata().get("\\KOREM\\JDBC\\Instance"));
        }
        if (mit.getMetadata().get("\\KOREM\\JDBC\\XY\\XColumn") != null) {
            prop.put("xcolumn", mit.getMetadata().get("\\KOREM\\JDBC\\XY\\XColumn"));

        }
        if (mit.getMetadata().get("\\KOREM\\JDBC\\XY\\YColumn") != null) {
            prop.put("ycolumn", mit.getMetadata().get("\\KOREM\\JDBC\\XY\\YColumn"));
        }
        // The spatial column is stored under "spatial" here and again under "spatialColumn" below.
        if (mit.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn") != null) {
            prop.put("spatial", mit.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn"));
        }
        // table
        String s = mit.getMetadata().get("\\KOREM\\JDBC\\Table");
        // An empty table name is not stored.
        if( s!= null && !s.equals("")){
            prop.put("table", s);
        }

        // idcolumns
        s =  mit.getMetadata().get("\\KOREM\\JDBC\\IdColumns");
        // Id columns come from a comma list, so "ID,CODE" gives {"ID","CODE"}. StringTokenizer
        // skips empty tokens, so "ID,,CODE" still gives two. A missing list, or the jdbcDesc
        // access type, gives an empty array. The array is put as an object, so
        // getProperty("idcolumns") returns null; callers must use get.
        if (s == null || accessType.equals("jdbcDesc")) s = "";
        StringTokenizer st = new StringTokenizer( s, ",");
        String[] idColumns = new String[st.countTokens()];
        int n = 0;
        while( st.hasMoreTokens()){
            idColumns[n] = st.nextToken();
            n++;
        }
        prop.put("idcolumns", idColumns);

        // rendering
        if( mit.getMetadata().get("\\KOREM\\JDBC\\RenditionColumn") != null ){
            prop.put("renditionColumn",  mit.getMetadata().get("\\KOREM\\JDBC\\RenditionColumn"));
            // A rendition column defaults the mode to "0"; an explicit DefinitionMode entry below
            // replaces it.
            prop.put("definitionMode", "0");
        }
        if( mit.getMetadata().get("\\KOREM\\JDBC\\CoordSys") != null ){
            prop.put("coordSys",  mit.getMetadata().get("\\KOREM\\JDBC\\CoordSys"));
        }
        // boxes
        if( mit.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn") != null ){
            prop.put("spatialColumn",  mit.getMetadata().get("\\KOREM\\JDBC\\SpatialColumn"));
        }

        // query
        String sql = "";
        if( mit.getMetadata().get("\\KOREM\\JDBC\\Query") != null ){
            sql = mit.getMetadata().get("\\KOREM\\JDBC\\Query");
            prop.put("query", sql);
        }

        // rendition
        if( mit.getMetadata().get("\\KOREM\\JDBC\\DefinitionMode") != null ){
            String defMode = mit.getMetadata().get("\\KOREM\\JDBC\\DefinitionMode");
            prop.put("definitionMode", defMode);
            // For modes 1 and 2 the style text is taken from the query: the part before the first
            // " AS ", then the text between the last two single quotes in it. For "select x, 'abc'
            // AS REND_VAL_ALIAS from t" this gives "abc". With no quote the substring throws; with
            // one quote everything before it is taken.
            if( sql.length()>0 &&
                    (defMode.equalsIgnoreCase("1") || defMode.equalsIgnoreCase("2")) ){

                String rendAlias = "REND_VAL_ALIAS";
                String as = " AS ";
                if( sql.indexOf( rendAlias) != -1 && sql.indexOf( as) != -1){
                    // extract the string inside the last quotes before the first " AS "
                    int indexEnd = sql.indexOf( as);
                    int indexStart = 0;
                    String current = sql.substring( 0, indexEnd);
                    indexEnd = current.lastIndexOf("'");
                    current = current.substring( 0, indexEnd);
                    indexStart = current.lastIndexOf("'") + 1;
                    current = current.substring( indexStart, indexEnd);

                    // Mode 1 keeps the raw text as a manual definition; mode 2 parses it into
                    // brush, line, pen and symbol styles.
                    if( defMode.equalsIgnoreCase("1")){
                        prop.put("manualDefinition", current);
                    }else{
                        prop.put( "renditionSelector",
                                new VisualDescription( MapBasicStyleUtils.parseBrush( current),
                                        MapBasicStyleUtils.parseLine( current),
                                        MapBasicStyleUtils.parsePen( current),
                                        MapBasicStyleUtils.parseSymbol( current)));
                    }
                }
            }
        }

        HelperCommand helperCommand = null;

        // table loading is not supported for jdbcDesc
        if( !accessType.equals("jdbcDesc")){
            // The helper for the access type reads extra columns from the table, receives the
            // filled properties, and later builds the select query.
            helperCommand = AbstractHelperCommand.createHelperCommand(accessType);

            helperCommand.loadExtraColumns(prop, mit);

            helperCommand.setProperties(prop);
        }

        // fill host, port, instance in prop from the url
        String url= prop.getProperty("url");
        // For a direct URL the driver maps to a database system key and then to a URL pattern, and
        // parsing the URL with it fills host, port and instance, replacing earlier values. A
        // missing key, a URL that does not match, or fewer than three parsed values is silently
        // ignored and the earlier values stay.
        if( !url.startsWith("jdbc:mipool:") ){
            try{
                ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.geobase.wizard");
                String sgbd = rb.getString(prop.getProperty("driver") +".sgbd");
                String pattern = rb.getString("sgbd." + sgbd + ".urlFormat");

                MessageFormat format = new MessageFormat(pattern);
                Object[] args = format.parse(url);
                prop.setProperty("host", args[0].toString());
                prop.setProperty("port", args[1].toString());
                prop.setProperty("instance", args[2].toString());
                args = null;
            }catch(Exception e)
            {
                // ignore
            }
        }

        // The final query always replaces any stored "query". jdbcDesc selects every column of the
        // table; other types use the helper's select.
        if( accessType.equals("jdbcDesc")){
            sql = "select * from " + mit.getMetadata().get("\\KOREM\\JDBC\\Table");
        }else{
            sql = helperCommand.buildSelect();
        }
        prop.put("query", sql);
    }

    /**
     * The method scans configuration keys shaped "accessType.<type>.loader" whose value equals the
     * loader, so "accessType.oracle.loader" gives "oracle". A required driver of "*" accepts any
     * driver; otherwise the required text must contain the driver name. A non-empty required
     * version must appear inside the database version. The first type that passes is returned, in
     * the bundle's key order. A null loader matches nothing.
     */
    private String findAccessTypeFromLoader(String loader, String databaseVersion, String driver){
        log.debug("looking for driver: " + driver);
        log.debug("looking for db version: " + databaseVersion);

        java.util.ResourceBundle dbmsWizardConf = com.obbelio.map.geobase.AddTableWizardUtil.getConfig();

        java.util.Enumeration e = dbmsWizardConf.getKeys();
        while( e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            key = key.trim();
            String value = dbmsWizardConf.getString( key);
            if( key.startsWith("accessType.") && key.endsWith(".loader") && value.equals(loader) ){
                int beginIndex = "accessType.".length();
                String s = key.substring( beginIndex);
                int endIndex = s.length() - ".loader".length();
                String accessType =  s.substring( 0, endIndex);

                // A missing driver requirement key throws MissingResourceException out of the
                // method, while a missing version key is only logged and means no version check.
                String requiredDriver = (dbmsWizardConf.getString("accessType." + accessType + ".require.driver")).trim();
                // sometimes we have no requiredVersion, just catch the exception
                String requiredVersion = null;
                try{
                    requiredVersion = (dbmsWizardConf.getString("accessType." + accessType + ".require.dbms.version")).trim();

                } catch(Exception ex){
                    log.error(ex.getMessage());
                }
                log.debug("testing for driver: " + requiredDriver);
                log.debug("testing for version: " + requiredVersion);

                if( (!"*".equals(requiredDriver) && !(requiredDriver.indexOf(driver) != -1))
                  || (
                   requiredVersion != null
                   && requiredVersion.length() != 0
                      && !(databaseVersion.indexOf( requiredVersion)!=-1))){
                    continue;
                }
                return accessType;
            }
        }
        // No matching type is reported as NullPointerException with the message "Loader not
        // found".
        throw new NullPointerException( "Loader not found");
    }

}

/*
 * Exposes geobase operations as a web service: it imports caller-supplied CSV text as a new table,
 * lists root references or folder contents as JSON, and reads column definitions or distinct
 * column values from a .TAB table. addData writes the text to a temporary file, describes it to a
 * data source builder through properties, resolves the target directory against the root reference
 * for a session, and hands the result to AddDataCommand. Each browse and read call turns a
 * root-dependent path into an absolute one first. The container calls init before use and destroy
 * afterwards. Failures are wrapped in RemoteException.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.imprt.DataSource;
import com.obbelio.map.db.imprt.DataSourceBuilder;
import com.obbelio.map.db.imprt.FactoryDataSourceBuilder;
import com.obbelio.map.geobase.node.AbstractNode;
import com.obbelio.map.geobase.node.Node;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.ws.http.ServiceHttpSession;
import com.obbelio.map.ws.util.AddDataCommand;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpSession;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.server.ServiceLifecycle;
import javax.xml.rpc.server.ServletEndpointContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Groups operations regarding geobase data
 */
public class GeobaseService implements ServiceLifecycle, Remote {
	
    public static final Log log = LogFactory.getLog(GeobaseService.class);
	/**
	 * The only data type accepted; addData also treats a null dataType as CSV.
	 */
	public static final String TYPE_CSV = "csv";
	
	/**
	 * Set by init and cleared by destroy; addData reads it only when no sessionID is supplied, so
	 * that path needs init to have run.
	 */
	ServletEndpointContext jaxrpcContext;
	
	/**
	 * The container must pass a ServletEndpointContext, otherwise the cast throws
	 * ClassCastException.
	 */
	public void init( Object context ) throws ServiceException {
		jaxrpcContext = (ServletEndpointContext) context;
	}

	public void destroy() {
		jaxrpcContext = null;
	}

	/**
	 * Add a CSV text content in the geobase
	 * 
	 * @return the geobase path of the created table
	 */
	public String addData(String principalName, String sessionID, String locale, String geobaseDirPath, String data, String dataType) throws RemoteException {
	    log.debug("WebServices, GeobaseService.addData: " + principalName + ", " + sessionID + ", " + locale + ", " + geobaseDirPath + ", " + data + ", " + dataType);
	    File tmpFile = null;
	    try {
			// The trailing slash makes the returned path join correctly, e.g. "maps" becomes
			// "maps/" and the result is "maps/WS_123.TAB".
			if (geobaseDirPath != null && !geobaseDirPath.endsWith("/")) {
				geobaseDirPath = geobaseDirPath + "/";
			}
			// The comparison ignores case, so "CSV" is accepted; the exception is caught below and
			// rethrown as a RemoteException.
			if (dataType != null && !dataType.equalsIgnoreCase(TYPE_CSV)) {
				throw new RuntimeException("Data type '" + dataType + "' not supported in this version!");
			}
			// The same name serves as the temp-file prefix, the table file name (without
			// extension) and the data source's significantName.
			String fileName = "WS_"+System.currentTimeMillis();
			log.info("Creating file: " + fileName);
			// createTempFile adds its own characters and ".dat", so the temp file's name differs
			// from fileName; only fileName reaches the table path.
			tmpFile = File.createTempFile(fileName, ".dat");
			// The encoding matches the fileEncoding property given to the builder below.
			OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8");
			try {
				fw.write(data);
			} finally {
				// Closing before the data source is built flushes all of the text to disk.
				fw.close();
			}
			log.debug("Data written to: " + tmpFile.getAbsolutePath());
			
			Principal principal = new PrincipalImpl(principalName);
			
			HttpSession session = null;
			log.info("sessionID: " + sessionID);
			// A caller-supplied session ID is wrapped in a ServiceHttpSession; otherwise the
			// container's own session from the endpoint context is used.
			if (sessionID != null) {
				session = new ServiceHttpSession(sessionID);
			} else {
				log.info("context user: " + jaxrpcContext.getUserPrincipal());
				session = jaxrpcContext.getHttpSession();
			}
			session.setAttribute("preferredLocale", new Locale(locale));
			log.debug("session: " + session.getId());
			// The directory is resolved through the session and the extension-less table name is
			// appended, e.g. "<root dir>/maps" + separator + "WS_123".
			String geobasePath = RootReference.getAbsolutePathFromRootDependantPath(geobaseDirPath, session) + File.separator + fileName;
			log.info("geobase path: " + geobasePath);
			
			// These properties make the builder read values quoted with single quotes, fields
			// split by semicolons and a dot as decimal separator.
			Properties properties = new Properties();
			properties.put("fileName","test.csv");
			properties.put("filePath",tmpFile.getAbsolutePath());
			properties.put("stringDelimiter","'");
			properties.put("fieldDelimiter",";");
			properties.put("decimalDelimiter",".");
			properties.put("significantName",fileName);
			properties.put("fileEncoding","UTF-8");
			DataSourceBuilder dsb = FactoryDataSourceBuilder.create(properties);
			// create a datasource that wraps the file
			DataSource dataSource = dsb.create();
			dataSource.setTablePathname(geobasePath);
			// Field types are initialised only when the built data source did not already supply
			// field names.
			if (dataSource.getFieldsName() == null) {
				dataSource.initializeFieldType();
			}

			AddDataCommand cmd = new AddDataCommand();
			cmd.perform(geobasePath, dataSource, principal);
			
			// Returns the root-dependent path the caller sent, not the absolute path the command
			// wrote to.
			return (geobaseDirPath + fileName + ".TAB");
		}
		catch (Exception e) {
		    log.error("Unable to add data to geobase", e);
		    throw new RemoteException("Unable to add data to geobase", e);
		}
		finally {
			// Runs on success and on failure; the return value is already computed when the temp
			// file is deleted.
			if (tmpFile != null) { tmpFile.delete(); }
		}
	}
	
	/**
     * Browse the GEOBASE file system
     * @return elements List of elements in the folder in JSON format
     */
	public String browse( String path) throws RemoteException {
	    log.debug("WebServices, GeobaseService.browse: " + path);
	    // Only the empty string lists roots; a null path goes to getPathElements, which rejects
	    // it.
	    if ("".equals(path))
	    {
	    	return getRootDirectories();
	    }
	    
	    return getPathElements(path);
	}
	
	/**
	 * Lists every root reference, read as the system administrator, skipping those whose
	 * description contains "httpSessionData", as a JSON array of folder objects.
	 */
	private String getRootDirectories() throws RemoteException
	{
		StringBuffer sb = new StringBuffer("[");
	    
		try {
			Principal principal = PrincipalImpl.SYSTEM_ADMINISTRATOR;
			RootReference[] reference = RootReference.getAll(principal, null);
			for (int i = 0; i < reference.length; i++)
			{
				if (reference[i].getDescription().indexOf("httpSessionData") == -1)
			    {
					// The buffer starts as "[" (length 1), so a comma is written only before the
					// second and later elements.
					if( sb.length() > 1) { sb.append(","); }
			    	sb.append("{\"name\":" + JSONObject.quote(reference[i].getDescription()) + 
			    			", \"type\": \"folder\"}");
			    }
			}
		}
		catch (Exception e) {
			log.error( "", e);
			throw new RemoteException("Unable to browse element", e);
		}
		
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Checks that the resolved file exists and that its name ends in "TAB" in any case, then
	 * returns one JSON object per column with name, type and indexed, all as strings.
	 */
	public String getColumnDefinitions(String tablePath) throws RemoteException {
	    StringBuffer sb = new StringBuffer("[");
		try
		{
			File file = new File(RootReference.getAbsolutePathFromRootDependantPath(tablePath));
			
			if (!file.exists())
			{
				throw new Exception("tablepath does not exist");
			}
			if (! file.getName().toUpperCase().endsWith("TAB"))
			{
				throw new Exception("Not a tab file");
			}
			
			Table table = new ServerTableFactory(null).createTable(file);
			ColumnDefinition[] colDef = table.getColumnDefinitions(new ServerContext(null));
			for (int i = 0; i < colDef.length; i++)
			{
				if( sb.length() > 1) { sb.append(","); }
				sb.append("{\"name\":\"" + colDef[i].getName() + "\", \"type\": \"" + 
		    			colDef[i].getType() + "\", \"indexed\":\"" + 
		    			colDef[i].getIndexed() + "\"}");
			}
		}
		catch ( Exception e)
		{
		    throw new RemoteException( "", e);
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Collects distinct values of one column in sorted order, stopping once maxResult distinct
	 * values are held; zero or a negative maxResult gives an empty array.
	 */
	public String[] getColumnValues(String tablePath, String fieldName, int maxResult) throws RemoteException {
	    log.debug("WebServices, GeobaseService.getColumnValues: " + tablePath + ", " + fieldName + ", " + maxResult);
	    FeatureSet fs = null;
	    String[] results = null;
		try
		{
			File file = new File(RootReference.getAbsolutePathFromRootDependantPath(tablePath));
			
			if (!file.exists())
			{
				throw new Exception("tablepath does not exist");
			}
			if (! file.getName().toUpperCase().endsWith("TAB"))
			{
				throw new Exception("Not a tab file");
			}
			
			Table table = new ServerTableFactory(null).createTable(file);
			
			// The table is loaded into a fresh MapJ under a layer name taken from the current
			// time.
			FeatureLayer layer = TabLoaderFactory.createTabLoader(table).load(new MapJ(), System.currentTimeMillis()+"");
			List list = new ArrayList();
			list.add(fieldName);
			
			fs = layer.searchAll(list, QueryParams.EMPTY_PARAMS);
			Feature feature = null;
			SortedSet<String> values = new TreeSet<String>();
			// Example with maxResult 2 and values b, a, b, c: b and a are added, then the third
			// feature is fetched but the size check stops the loop, giving ["a","b"].
			while ( (feature = fs.getNextFeature() ) != null && values.size() < maxResult)
			{
				// Index 0 because the search asked for the single column fieldName only.
				values.add(feature.getAttribute(0).getString());
			}
			results = new String[values.size()];
			results = values.toArray(results);
		}
		catch ( Exception e)
		{
		    throw new RemoteException( "", e);
		}
		finally
		{
			// Disposal errors are ignored so they neither replace the result nor hide the original
			// exception.
			try {
				if ( fs != null ) { fs.dispose(); } 
			}
			catch (Exception e)
			{
				// put in finally block, can ignore
			}
		}
		return results;
	}
	
	/**
	 * Returns the table, folder and workspace children of a root-dependent path as JSON, with each
	 * name turned back into a root-dependent path.
	 */
	private String getPathElements(String path) throws RemoteException
	{
		StringBuffer sb = new StringBuffer("[");
		try {
			if (path == null)
				throw new Exception("path is null");
			
			String absolutePath = RootReference.getAbsolutePathFromRootDependantPath(path);
			Node[] nodes = new NodeFactory().getChildNodes(absolutePath);
			for (int i = 0; i < nodes.length; i++)
			{
				int type = nodes[i].getType();
		        if ( type == AbstractNode.TYPE_TABLE_NODE || type == AbstractNode.TYPE_FOLDER_NODE || type == AbstractNode.TYPE_WORKSPACE_NODE )
		        {
		            // mask the rootReference-name part
		            String name = RootReference.getRootDependantPathString(nodes[i].getPath());
	            	String typeS = "other";
	            	if ( type == AbstractNode.TYPE_TABLE_NODE) { typeS = "table"; }
	            	else if ( type == AbstractNode.TYPE_WORKSPACE_NODE) { typeS = "workspace"; }
	            	else if ( type == AbstractNode.TYPE_FOLDER_NODE) { typeS = "folder"; }
	            	if( sb.length() > 1) { sb.append(","); }
	            	// JSONObject.quote escapes the name, so quotes or backslashes in a path keep
	            	// the JSON valid.
	            	sb.append("{\"name\":" + JSONObject.quote(name) + ",\"type\":\"" + typeS + "\"}");
		        }
			}
			
		}
		catch (Exception e) {
			log.error( "", e);
			throw new RemoteException("Unable to browse element : " + path, e);
		}
		sb.append("]");
		return sb.toString();
	}
}

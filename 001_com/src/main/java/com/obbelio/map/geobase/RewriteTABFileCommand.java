/*
 * Writes database connection settings into the metadata of a TAB table file and saves the table
 * back. setFile and setProperties supply the target and the settings. execute loads
 * wizard.properties from under filesHome, opens the table, adds one JDBC metadata entry per
 * non-null setting, and writes the table over the same file. The loader entry comes from matching
 * the wizard file's access.types list against the accessType setting.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.servlets.Command;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

public class RewriteTABFileCommand implements Command {

	File file = null;
	Properties properties = null;
	/**
	 * This lives as long as the command, so a later execute loads over the keys left by an earlier
	 * one.
	 */
	Properties propwiz = new Properties();

	public RewriteTABFileCommand() {
	}

	/**
	 * This reports ready even before setFile or setProperties, so callers must set both before
	 * execute.
	 */
	public boolean isReadyToCallExecute() {
		return true;
	}

	public void reset() {}

	public void setFile(File file) {
		this.file = file;
	}

	public void setProperties(Properties prop) {
		this.properties = prop;
	}

	public void execute() throws Exception {

		// load the wizard properties
		File fileProp = new File(Tools.getString("filesHome"), "/WEB-INF/classes/com/obbelio/map/geobase/wizard.properties");
		InputStream is = null;
		// A missing wizard file or a read error leaves propwiz as it was, and execution continues.
		if (fileProp.exists()) {
			try {
				is = new FileInputStream(fileProp);
				propwiz.load(is);
			} catch (IOException e) {
				// ignore
			}
			finally {
				if (is!= null) {
					try { is.close(); } catch (IOException e) {}
				}
			}
		}

		MapInfoTable mit = new MapInfoTable();
		mit.open(file);

		String allTypes = propwiz.getProperty("access.types").trim();
		// separate access type
		StringTokenizer sk = new StringTokenizer(allTypes, ",");
		// For example, access.types "a, b" with accessType "b" adds the value of accessType.b.
		// Tokens are trimmed but compared case-sensitively.
		int tokens = sk.countTokens();
		for (int i = 0; i < tokens; i++) {
			String nextAccessType = ((String)sk.nextElement()).trim();

			if (nextAccessType.equals(properties.getProperty("accessType")))
				mit.getMetadata().add("\\KOREM\\JDBC\\Loader", propwiz.getProperty("accessType."+nextAccessType));
		}

		if (properties.getProperty("url") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\URL", properties.getProperty("url"));
		if (properties.getProperty("driver") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\Driver", properties.getProperty("driver"));
		if (properties.getProperty("user") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\User", properties.getProperty("user"));
		if (properties.getProperty("password") != null) {
			// The password is stored as returned by StringUtil.encode, not as given.
			mit.getMetadata().add("\\KOREM\\JDBC\\Password", StringUtil.encode(properties.getProperty("password")));
		}
		if (properties.getProperty("port") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\Port", properties.getProperty("port"));
		if (properties.getProperty("table") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\Table", properties.getProperty("table"));
		if (properties.getProperty("host") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\Host", properties.getProperty("host"));
		if (properties.getProperty("query") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\Query", properties.getProperty("query"));
		// idcolumns
		if (properties.get("idcolumns") instanceof String[]) {
			// idcolumns is held as a String[], for which getProperty would return null, so get is
			// used. A plain String value is skipped.
			String[] ids = (String[])properties.get("idcolumns");
			String concatIds = "";
			if (ids != null && ids.length > 0) {
				for(int i = 0; i < ids.length; i++) {
					concatIds += ids[i]+",";
				}
				// Each id gets a trailing comma and the last one is cut, so ["ID","CODE"] becomes
				// "ID,CODE". An empty array adds nothing.
				mit.getMetadata().add("\\KOREM\\JDBC\\IdColumns", concatIds.substring(0, concatIds.length()-1));
			}
		}

		if (properties.getProperty("xcolumn") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\XY\\XColumn", properties.getProperty("xcolumn"));
		if (properties.getProperty("ycolumn") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\XY\\YColumn", properties.getProperty("ycolumn"));
		if (properties.getProperty("spatialColumn") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\SpatialColumn", properties.getProperty("spatialColumn"));
		if (properties.getProperty("renditionType") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\RenditionType", properties.getProperty("renditionType"));
		if (properties.getProperty("instance") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\Instance", properties.getProperty("instance"));
		if (properties.getProperty("coordsys") != null)
			mit.getMetadata().add("\\KOREM\\JDBC\\Coordsys", properties.getProperty("coordsys"));

		// This overwrites the same file the table was opened from.
		mit.writeTo(file);

	}


}

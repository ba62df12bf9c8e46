package com.obbelio.map.om;

import com.obbelio.map.publisher.client.verify.ODBCTableUtils;
import com.obbelio.map.util.odbc.ODBCUtils;
import com.obbelio.map.util.odbc.OracleODBCUtils;
import com.obbelio.map.util.odbc.PostgresODBCUtils;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspaceUtils {

	public static final String WORKSPACE_CACHE_DIRECTORY_NAME = "cache"; //$NON-NLS-1$
	
	private static Log log = LogFactory.getLog(WorkspaceUtils.class);

	private Workspace workspace = null;

	public WorkspaceUtils(Workspace workspace) {
		this.workspace = workspace;
	}

	public WorkspaceUtils(String workspaceKey) throws Exception {
		this.workspace = ServerWorkspaceFactory.get(workspaceKey);
	}

	/**
	 * retourne la liste des workspace key sous le repertoire de workspaces.
	 * 
	 * @return workspaceKeys
	 * @throws IOException 
	 */
	public static String[] getAllWorkspaceKeys() throws IOException {
		File pathToWorkspace = new File(Tools.getString("workspacesHome")); //$NON-NLS-1$
		return pathToWorkspace.list();
	}

	/**
	 * The .wor suffix is matched in any case. Returns null when dir cannot be listed.
	 */
	public static File[] getWorFiles(File dir) {
		String[] worFiles = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".wor")) { //$NON-NLS-1$
					return true;
				}
				return false;
			}
		});
		if(worFiles == null) {
			return null;
		}
		
		File[] files = new File[worFiles.length];
		for (int i = 0; i < worFiles.length; i++) {
			files[i] = new File(dir, worFiles[i]);
		}
		return files;
	}

	/**
	 * Strips the folder from each quoted table path on lines starting with "Open Table". Example:
	 * Open Table "C:\data\roads.TAB" As roads becomes Open Table "roads.TAB" As roads. The line
	 * must hold at least two double quotes. Leading indentation is dropped because the line is
	 * rebuilt.
	 */
	public static void removeWorkspacePaths(File file, String charset)
			throws IOException {
		FileUtil.rewriteTextFile(file, charset,
				new FileUtil.RewriteTextFileHandler() {

					public void lineRead(String line, PrintWriter pw) {
						if (line.trim().startsWith("Open Table")) { //$NON-NLS-1$

							int apo1Index = line.indexOf('"');

							apo1Index++;

							int apo2Index = line.lastIndexOf('"');
							String path = line.substring(apo1Index, apo2Index);
							// Backslash is tried first; only when none is found is the host
							// separator used, so a path with neither keeps its full text.
							int separatorIndex = path.lastIndexOf("\\"); //$NON-NLS-1$
							// au cas ..
							if (separatorIndex == -1)
								separatorIndex = path.lastIndexOf(File.separator);

							separatorIndex++;
							String path2 = path.substring(separatorIndex);
							line = new StringBuilder().append("Open Table \"") //$NON-NLS-1$
									.append(path2).append('"').append(
											line.substring(++apo2Index))
									.toString();
						}
						pw.println(line);
					}
				});
	}

	/**
	 * Reduces an absolute path after a "File" keyword to its bare name, for example File
	 * "C:\x\a.tab" becomes File "a.tab". Text after the closing quote is dropped, and relative
	 * paths stay unchanged. The line needs a quote after the keyword, or nextToken throws.
	 */
	public static void removeTablePaths(File file) throws IOException {
		FileUtil.rewriteTextFile(file, null,
				new FileUtil.RewriteTextFileHandler() {

					public void lineRead(String line, PrintWriter pw) {
						StringTokenizer st;
						if (line.trim().toLowerCase().startsWith("file ")) { //$NON-NLS-1$
							st = new StringTokenizer(line, "\""); //$NON-NLS-1$
							st.nextToken();
							File fileSpecified = new File(st.nextToken());
							// isAbsolute and getName follow the host platform's path rules.
							if(fileSpecified.isAbsolute()) {
								line = "  File \"" + fileSpecified.getName() + "\""; //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
						pw.println(line);
					}
				});
	}

	/**
	 * Inserts a ReadOnly line before every line containing begin_metadata, matched in any case.
	 * Running it twice adds a second ReadOnly.
	 */
	public static void addTableReadOnlyBeforeMetadata(File file)
			throws IOException {
		FileUtil.rewriteTextFile(file, null,
				new FileUtil.RewriteTextFileHandler() {

					public void lineRead(String line, PrintWriter pw) {
						if (line.toLowerCase().contains("begin_metadata")) { //$NON-NLS-1$
							pw.println("ReadOnly"); //$NON-NLS-1$
						}
						pw.println(line);
					}
				});
	}


	
	/**
	 * Retourne la liste des workspaces qui r?f?rent un m?me objet g?ographique.
	 * @param file le fichier qui est r?f?renc?.
	 * @return les workspaces keys qui r?f?rencent ce fichier.
	 */
	public static String[] getReferencingWorkspaces(File file) {
    Vector referencesVector = new Vector();
		String[] workspaces = ServerWorkspaceFactory.get();
		for (int i = 0; i < workspaces.length; i++) {
			try {
				Workspace workspace = ServerWorkspaceFactory.get(workspaces[i]);
				if(workspace == null) {
					continue;
				}
				Table[] tables = workspace.getTables();
				
				for (int j = 0; j < tables.length; j++) {
					if (tables[j] instanceof PersistentTable) {
						File file2 = ((PersistentTable)tables[j]).getFile();
						// Canonical paths let a relative reference and an absolute reference to
						// the same file match. A workspace is listed once per matching table, so
						// it can appear more than once.
						if (file.getCanonicalPath().equals(file2.getCanonicalPath()))
							referencesVector.addElement(StringUtil.decode(workspace.getKey()));
					}
				}
			} catch (Throwable e) {
				log.error(StringUtil.decode(workspaces[i]), e);
			}
		}
		return (String[])referencesVector.toArray(new String[0]);
	}
	/**
	 * Supprime tous les fichiers du repertoire de cache et les fichiers zip du workspace.
	 * 
	 */
	public static void deleteZipAndGifFiles(File dir) {
		File cacheDir = new File(dir, WORKSPACE_CACHE_DIRECTORY_NAME);

		File[] cachedFiles = cacheDir.listFiles();
		File[] zipFiles = dir.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.getName().toLowerCase().endsWith(".zip")) {
					return true;
				}
				return false;
			}
		});
		
		// fusion
		List files = new ArrayList<File>();
		
		if(cachedFiles != null)
			files.addAll(Arrays.asList(cachedFiles));
		if(zipFiles != null)
			files.addAll(Arrays.asList(zipFiles));

		for (int i = 0; i < files.size(); i++) {
			try {
				if (!((File) files.get(i)).delete()) {
					throw new IOException("Unable to delete file : "
							+ ((File) files.get(i)).getCanonicalPath());
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}
	
	/**
	 * Ajoute une valeur a une propriete de workspace de type liste
	 * @param properties conteneur des properties d'un workspace
	 * @param propertyName nom de la propriete concernee
	 * @param newValue valeur a ajouter a la propriete
	 * @return vrai si la valeur est ajoutee sinon faux (si deja presente)
	 */
	public static boolean addListProperty(WorkspaceProperties properties, String propertyName, String newValue) {
		boolean added = false;
		String valueList = properties.getProperty(propertyName);
		
		String result = "";
		if (StringUtils.isBlank(valueList)) {
			result = newValue;
			added = true;
		} else {
			// Splitting on comma or space turns "a, b" into a, empty, b. The blanks are dropped
			// below, so adding c stores "a,b,c". Matching is exact and case-sensitive.
			String[] values = valueList.split("[, ]");
			if (Arrays.asList(values).contains(newValue)) {
				// An existing value leaves the stored text as it was, without normalising its
				// separators.
				result = valueList;
			} else {
				String sep = "";
				for (String val : values) {
					if (StringUtils.isBlank(val))
						continue;
					result += sep + val;
					sep = ",";
				}
				result += sep + newValue;
				added = true;
			}
		}
		properties.setProperty(propertyName, result);
	    return added;
	}
	
	/**
	 * Supprime une valeur a une propriete de workspace de type liste
	 * @param properties conteneur des properties d'un workspace
	 * @param propertyName nom de la propriete concernee
	 * @param removeValue valeur a supprimer de la propriete
	 * @return vrai si la valeur est supprimee sinon faux (si non trouvee)
	 */
	public static boolean removeListProperty(WorkspaceProperties properties, String propertyName, String removeValue) {
		boolean removed = false;
		String valueList = properties.getProperty(propertyName);
		
		String result = "";
		if (!StringUtils.isBlank(valueList)) {
			String[] values = valueList.split("[, ]");
			if (Arrays.asList(values).contains(removeValue)) {
				String sep = "";
				for (String val : values) {
					if (StringUtils.isBlank(val) || removeValue.equals(val))
						continue;
					result += sep + val;
					sep = ",";
				}
				removed = true;				
			}
			else {
				result = valueList;
			}
		}
		properties.setProperty(propertyName, result);
	    return removed;
	}

	public static void convert(Workspace workspace) throws IOException {
		for (Table table : workspace.getTables())
		{
			convert(table);
		}
		
	}

	/**
	 * Only PersistentTable is converted. Database tables go to the Oracle converter when Oracle
	 * Spatial is detected, and to the Postgres converter otherwise. Linked tables are rewritten as
	 * NATIVE over the file they came from.
	 */
	public static void convert(Table table) throws IOException {
		
		if (table instanceof PersistentTable)
		{
			ODBCTableUtils utils = new ODBCTableUtils();
			utils.setTable(table);
			//Si dans la base de données
			if (utils.isDatabaseTable())
			{
				ODBCUtils odbcUtils = null;
				if(utils.isOracleSpatial())
					 odbcUtils = new OracleODBCUtils();
				else
					odbcUtils = new PostgresODBCUtils();
				
				odbcUtils.convert(table);
			}
			else if ( ODBCTableUtils.isLinkedTable(table))
			{
				//conversion du type lien en type native
				table.getMapInfoTable().setType("NATIVE");
				File tabFile = table.getMapInfoTable().getFile();
				table.getMapInfoTable().writeTo(tabFile);
			}
		}
		
	}
	
	  
	public static boolean isIpAllowed(Workspace workspace, String ipClient) {
		if(workspace.getProperty("authorized.addresses")!=null){
			
			String ipList = workspace.getProperty("authorized.addresses");
			StringTokenizer stk = new StringTokenizer(ipList,",");
			while(stk.hasMoreElements()) {
				String allowed = stk.nextToken().trim();
				if(ipClient.equals(allowed) || (ipClient.startsWith(allowed) && allowed.length() > 0
						&& (allowed.endsWith(".") || allowed.endsWith(":")
						|| ".:".indexOf(ipClient.charAt(allowed.length())) >= 0)))
				  return true;
			}
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Vérification de la présence d'une légende de type text
	 */
	public static boolean hasTextSignature(Workspace workspace){
		String listeners  = workspace.getProperty("mapEventListeners");
		if ((listeners!=null) && (listeners.length()>0)){
			// Entries are not trimmed, so a space after a comma keeps a listener name from
			// matching.
			String[] listenersTab = listeners.split(",");
			for (int i=0;i<listenersTab.length;i++){
				if (listenersTab[i].equalsIgnoreCase("com.obbelio.map.graphics.SignatureRenderListener")){
					return true;
				}
			}
		}
		return false;	
	}
	
	/**
	 * Vérification de la présence d'une logo de type Echelle graphique
	 */
	public static boolean hasScaleSignature(Workspace workspace){
		String listeners = workspace.getProperty("mapEventListeners");
		if ((listeners!=null) && (listeners.length()>0)){
			String[] listenersTab = listeners.split(",");
			for (int i=0;i<listenersTab.length;i++){
				if (listenersTab[i].equalsIgnoreCase("com.obbelio.map.graphics.ScaleBarRenderListener")){
					return true;
				}
			}
		}
		return false;	
	}
	
}

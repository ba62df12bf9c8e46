/*
 * Builds or refreshes the zip archive of one workspace: the files of each persistent table plus
 * the workspace's first .wor file, whose Open Table lines are rewritten to point at entries inside
 * the archive. run serialises zipping per key through a marker file named key.busyZipFile in
 * workspacesHome, which it waits for, claims with createNewFile and deletes in finally; isZipping
 * reports whether that marker exists. An existing archive is kept when it is at least as new as
 * the .wor file. getAllFiles maps entry names to files, writeFiles streams them into the archive
 * and removeWorkspacePaths rewrites the .wor text on the way.
 */
package com.obbelio.map.get.server;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.parser.wor.MapInfoTableUtils;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import de.schlichtherle.io.File;
import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;
import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspaceZipper extends Thread {

	private static Log log = LogFactory.getLog(WorkspaceZipper.class);
	private static final String CP_437 = "Cp437";
	private static final String CP_1252 = "Cp1252";
	private static final String ISO_8859_1 = "ISO-8859-1";
	private static final String UTF_8 = "UTF-8";
	
	public String systemEncoding = System.getProperty("file.encoding");
	public String key = null;
	/**
	 * writeFiles skips files whose lower-cased names end with any of these suffixes, so Data.ZIP
	 * matches .zip.
	 */
	private String[] ignored = new String[] { "this.workspace", "geoset.gst",
			".zip", ".jar" };
	/**
	 * Prefix for entry folders that keep a table apart when its file name is already taken;
	 * numbered from 1, as virtualFolder_1/, virtualFolder_2/.
	 */
	private static final String VIRTUAL_FOLDER = "virtualFolder_";

	/**
	 * 
	 * @param key
	 *            String encoded workspace key
	 */
	public WorkspaceZipper(String key) {
		// The key is kept decoded because it names the folder and marker file under
		// workspacesHome; run encodes it again when asking the factory for the workspace.
		this.key = StringUtil.decode(key);

	}

	protected void finalize() throws Throwable {

		super.finalize();
	}

	private boolean ignore(File file) {
		for (int i = 0; i < ignored.length; i++)
			if (file.getName().toLowerCase().endsWith(ignored[i]))
				return true;

		return false;

	}

	public static boolean isZipping(String key) {
		java.io.File busyZipFile = new java.io.File(Tools.getString("workspacesHome"), key
				+ ".busyZipFile");
		if (busyZipFile.exists())
			return true;
		else
			return false;

	}

	/* main method */
	public void run() {

		File fileZipped = null;
		java.io.File path = null;
		java.io.File busyZipFile = new java.io.File(Tools.getString("workspacesHome"), key
				+ ".busyZipFile");

		try {
			// Wait for busyZipFile to be deleted/timeout and create one for
			// current
			// thread
			int nbFileCreationTries = 0;
			// Each pass sleeps one second while the marker exists; after 300 such waits, about
			// five minutes, the marker is deleted and the count restarts. createNewFile is atomic,
			// so if another zipper creates the marker first it returns false and the wait begins
			// again; an exception while creating it ends the run without zipping.
			while (true) {

				if (busyZipFile.exists()) {
					Thread.sleep(1000);
					nbFileCreationTries++;

					if (nbFileCreationTries <= 300) {
						continue;
					}

					// timeout created .busyzipfile should be cleaned
					try {
						busyZipFile.delete();
					} catch (Exception e) {
						// do nothing
					}
					nbFileCreationTries = 0;
				}

				try {
					if (!busyZipFile.createNewFile())
						continue;
					// Removes the marker if the JVM exits before finally runs, so a restart does
					// not leave the key blocked.
					busyZipFile.deleteOnExit();
				} catch (Exception e) {
					return;
				}

				break;
			}

			// Now that busyZipFileobject exists and is created by current
			// thread
			path = new java.io.File(Tools.getString("workspacesHome"), key);
			log.debug("path=" + path);

			Workspace fact = ServerWorkspaceFactory.create(StringUtil
					.encode(key));

			try {
				fileZipped = new File(fact.getZipFile().toURI());
				
			} catch (Exception e) {
				// fall back to the plain file constructor
				fileZipped = new File(fact.getZipFile());
			}

			// The archive is reused when its timestamp is not older than the .wor file's, e.g. wor
			// at 1000 and zip at 2000 means nothing is done; otherwise it is deleted and rebuilt.
			if (fileZipped.exists()) { 		// check if it needs to be re-zipped
				File worFile = new File(WorkspaceUtils.getWorFiles(new java.io.File(fact.getPath()))[0]);
				if (worFile.lastModified() <= fileZipped.lastModified()) {
					return; //already zipped and not modified since
				}
				else {
					fileZipped.delete();
				}
			}

			Map map = getAllFiles(fact);

			writeFiles(map, fileZipped, ISO_8859_1);

		} catch (ClassNotFoundException e) {
			log.error("", e);
		} catch (IOException e) {
			log.error("", e);
		} catch (InterruptedException e) {
			log.error("", e);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			
			// Runs for the early returns as well, so waiting zippers can go on.
			try {
				if (busyZipFile.exists())
					busyZipFile.delete();
			} catch (Exception e) {
				// do nothing
			}
			
		}
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Each map entry becomes one zip entry under its key; skipped names get no entry, non-files
	 * get an empty one, and .wor files are rewritten into memory so the rewritten bytes are
	 * stored. If anything throws, written stays false and the partial archive is deleted after the
	 * stream closes, so run's timestamp check never sees half a file.
	 */
	public void writeFiles(Map map, File fileZipped, String encoding)
			throws IOException {
		log.debug("Zip encoding: " + encoding + " [System encoding: " + this.systemEncoding + "]");
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(
				fileZipped));
		String name;
		Iterator it = map.keySet().iterator();
		boolean written = false;

		try {
			while (it.hasNext()) {
				name = new String((String) it.next());
				File f;
				
				try {
					f = new File(((java.io.File) map.get(name)).toURI());
					
					
				} catch (Exception e) {
					// fall back to the plain file constructor
					f = new File((java.io.File) map.get(name));
				}
				
				if (!ignore(f)) {
					ZipEntry ze = new ZipEntry(name);
					try {
						ze.setSize(f.length());
						ze.setTime(f.lastModified());
						zos.putNextEntry(ze);

						if (f.isFile()) {
							final InputStream is = new FileInputStream(f);
							try {
								if (f.getName().toLowerCase().endsWith(".wor")) {
									final ByteArrayOutputStream baos = new ByteArrayOutputStream();
									try {
										removeWorkspacePaths(is, baos, map);
									} finally {
										baos.close();
									}
									baos.writeTo(zos);
								} else {
									writeFile(zos, is);
								}
							} finally {
								is.close();
							}
						}

					} finally {
						zos.closeEntry();
					}
				}
			}
			written = true;
		} finally {
			zos.close();
			if (!written)
				fileZipped.delete();
		}
	}

	/**
	 * Copies in 100 KB chunks and closes neither stream; writeFiles owns both.
	 */
	private void writeFile(ZipOutputStream os, InputStream is)
			throws IOException {

		final int BUFFER_SIZE = 100 * 1024;
		byte[] buf = new byte[BUFFER_SIZE];
		int len;
		try {
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
		} finally {

		}
	}

	/**
	 * Keys are bare file names, so when a table's main file name is already a key, its
	 * dependencies go under the next virtualFolder_N/ prefix: two roads.tab tables from different
	 * folders give roads.tab and virtualFolder_1/roads.tab. Non-persistent tables add nothing, and
	 * only the first .wor file of the workspace folder is included.
	 */
	private Map getAllFiles(Workspace workspace) throws IOException {
		Table[] tables = workspace.getTables();
		Map map = new HashMap();
		int virtualFolderCount = 0;
		for (int i = 0; i < tables.length; i++) {
			if (tables[i] instanceof PersistentTable) {
				PersistentTable table = (PersistentTable) tables[i];
				String prefix = "";

				if (map.get(table.getFile().getName()) != null) {
					virtualFolderCount++;
					prefix = VIRTUAL_FOLDER + virtualFolderCount + "/";
				}

				java.io.File[] files = table.getAllFileDependencies();
				for (int j = 0; j < files.length; j++) {
					map.put(prefix + files[j].getName(), files[j]);
				}
			}
		}

		java.io.File[] worFiles = WorkspaceUtils.getWorFiles(new java.io.File(workspace
				.getPath()));
		
		
			map.put(worFiles[0].getName(), worFiles[0]);


		return map;
	}

	/**
	 * Maps each virtual-folder table's absolute path, minus its four-character .tab suffix, to its
	 * entry name, then copies the .wor text line by line. An Open Table name keeps only its last
	 * path component, unless it is absolute and matches a map key, in which case the virtual entry
	 * with backslashes is used: Open Table "C:\maps\roads.tab" As roads becomes "roads.tab", or
	 * "virtualFolder_1\roads.tab" when that was the second roads table.
	 */
	private void removeWorkspacePaths(InputStream is, OutputStream os, Map map)
			throws IOException {
		Map links = new HashMap();
		String key;
		String table;

		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			key = (String) it.next();

			if (key.toLowerCase().endsWith(".tab")
					&& key.startsWith(VIRTUAL_FOLDER)) {
				table = ((java.io.File) map.get(key)).toString();

				links.put(table.substring(0, table.length() - 4), key);
			}
		}

		// Both the reader and the writer use the platform default charset.
		final BufferedReader br = new BufferedReader(
				new InputStreamReader(is));
		final PrintWriter pw = new PrintWriter(os);
		String line = "";

		while ((line = br.readLine()) != null) {
			String tablePath;

			// split the line into the path and the remainder
			if (line.trim().startsWith("Open Table")) {

				// The name runs from the first to the last double quote; text after the last
				// quote, such as an As alias, is kept unchanged.
				int apo1Index = line.indexOf('"');

				String myTable = line.substring(apo1Index + 1, line
						.lastIndexOf('"'));

				// accept both Windows and platform separators
				int mySlashIndex = myTable.lastIndexOf("\\");
				if (mySlashIndex == -1) {
					mySlashIndex = myTable.lastIndexOf(java.io.File.separator);
				}

				String myNewTable = myTable.substring(mySlashIndex + 1);
				tablePath = myTable;

				if (links.size() > 0
						&& (new File(tablePath)).isAbsolute()) {

					// Make sure that extension is .tab
					tablePath = MapInfoTableUtils.verifyPathExtension(tablePath);

					// Remove extension
					if (tablePath.toLowerCase().endsWith(".tab"))
						tablePath = tablePath.substring(0,
								tablePath.length() - 4);

					if( links.get( tablePath ) != null ) {
						myNewTable = (String) links.get(tablePath);
						
						// use backslashes in virtual folder paths
						myNewTable = myNewTable.replace('/', '\\');
					}
				}

				line = "Open Table \"" + myNewTable + '"'
						+ line.substring(line.lastIndexOf('"') + 1);
			}

			pw.println(line);
		}

		pw.close();
	}
}

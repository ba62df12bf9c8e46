/*
 * Holds a workspace's key, path and settings, keeping the settings in a lazily built
 * WorkspaceProperties store and offering typed accessors over it. The key is kept decoded and
 * handed out encoded. Metadata lives in the same store under keys prefixed "workspace metadata:".
 * It is read into a sorted TABMetadata on first use and written back into the store by
 * saveProperties. saveProperties then persists the store and touches the first file
 * WorkspaceUtils.getWorFiles finds under the path.
 */
package com.obbelio.map.om;

import com.obbelio.map.session.LoadLayersProperties;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspaceDBAspectImpl implements WorkspaceDBAspect, Cloneable {

	private static Log log = LogFactory.getLog(WorkspaceDBAspectImpl.class);

	/**
	 * The context this workspace is attached to.
	 * 
	 * @see com.obbelio.map.om.WorkspaceDBAspect#getContext()
	 */
	private Context context = null;

	/**
	 * @see com.obbelio.map.om.WorkspaceDBAspect#getDescription()
	 */
	public String getDescription() {
		return getProperty("description", "");
	}

	private String sKey;

	/**
	 * Returns the workspace key in encoded form, or null if no key is set.
	 */
	public String getKey() {
		if (_getKey() == null) {
			return null;
		} else {
			return StringUtil.encode(_getKey());
		}
	}

	private String _getKey() {
		return sKey;
	}

	/**
	 * Transient, so after deserialization it is null and getProperties rebuilds it on next use.
	 */
	transient WorkspaceProperties properties;

	public String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	/**
	 * Returns defaultValue whether the key is missing or its value is null.
	 */
	public String getProperty(String key, String defaultValue) {
		if (getProperty(key) == null) {
			return defaultValue;
		}
		return getProperty(key);
	}

	/**
	 * Metadata must be merged into the store before the save, or edits made through the
	 * TABMetadata object would not be written. With no wor file under getPath it stops after the
	 * save, and failures after the save are logged rather than thrown.
	 */
	public synchronized void saveProperties() {
		applyMetadataChanges();

		getProperties().saveProperties();

		if (WorkspaceUtils.getWorFiles(new File(getPath())) == null
				|| WorkspaceUtils.getWorFiles(new File(getPath())).length <= 0) {
			return;
		}
		File worFile = WorkspaceUtils.getWorFiles(new File(getPath()))[0];

		log.debug("Updating lastmodified info of the wor file: " + worFile);
		try {
			Workspace workspace = ServerWorkspaceFactory.get(getKey());
			long lastmodified = System.currentTimeMillis();
			worFile.setLastModified(lastmodified);
			// An identity check: if the workspace cached by ServerWorkspaceFactory shares this
			// very store, only its time stamp is updated to the file's new time. Otherwise its
			// local copy is freed, and in both cases it is then freed from memory.
			if (workspace.getProperties() == getProperties()) {
				workspace.setTimeStamp(worFile.lastModified());
			} else {
				ServerWorkspaceFactory.freeWorkspaceOfLocalMemory(getKey());
			}
			ServerWorkspaceFactory.freeWorkspaceOfMemory(getKey());
		} catch (Exception e) {
			log.error("", e);
		}
	}

	public void setProperty(String key, String value) {
		getProperties().setProperty(key, value);
	}

	public void removeProperty(String p) {
		getProperties().removeProperty(p);
	}

	/**
	 * Built lazily. It is loaded from storage only when a key is set. On failure the error is
	 * logged, the store is discarded and an IllegalStateException is thrown.
	 */
	public synchronized WorkspaceProperties getProperties() {
		if (properties == null) {
			try {
				properties = (WorkspaceProperties) Class.forName(
						"com.obbelio.map.om.WorkspacePropertiesImpl").newInstance();
				if (getKey() != null) {
					properties.setWorkspaceKey(getKey());
					properties.loadProperties();
				}
				// properties is already assigned here, so the reentrant getProperties call inside
				// getMetadata takes the else branch. It returns this store instead of building
				// another.
				Workspace workspace = getWorkspace();
				new LoadLayersProperties().load(workspace);

				getMetadata();
			} catch (Exception e) {
				log.error("", e);
				// Reset so the next call retries the build rather than returning a partly loaded
				// store.
				properties = null;
				throw new IllegalStateException("Workspace properties could not be loaded", e);
			}
		} else {
			// The key is pushed on every call, so a store built before setKey follows later key
			// changes.
			properties.setWorkspaceKey(getKey());
		}
		return properties;
	}

	public String getTitle() {
		// Falls back to the decoded key when no title is stored.
		return getProperty("title", _getKey());
	}

	public void setDescription(String string) {
		setProperty("description", string);
	}

	public void setKey(String string) {

		_setKey(StringUtil.decode(string));

	}

	private void _setKey(String string) {
		sKey = string;
	}

	private String path;

	public void setTitle(String string) {
		setProperty("title", string);
	}

	@Override
	public String toString() {
		// getKey returns the encoded key, which is decoded here for display.
		return "WorkspaceDBAspect[key=" + StringUtil.decode(getKey()) + "]";
	}

	public int getScreenResolution() {

		if (getProperty("screenResolution") != null) {
			// A stored value that is not an integer makes parseInt throw NumberFormatException.
			return Integer.parseInt(getProperty("screenResolution"));
		}

		return MapUtils.DEFAULT_RESOLUTION;
	}

	public void setScreenResolution(int s) {
		setProperty("screenResolution", "" + s);
	}

	/**
	 * An explicit path wins. Otherwise the path is derived from workspacesHome and the key: key
	 * "roads" gives the absolute form of <workspacesHome>/roads. With no key the result is null.
	 */
	public String getPath() {

		if (path != null) {
			return path;
		} else if (_getKey() == null)
			return null;
		else

			return new File(Tools.getString("workspacesHome"), _getKey())
					.getAbsolutePath();
	}

	public void setPath(String path) {
		this.path = path;

	}

	/**
	 * Clones the properties store and metadata. After super.clone, context and workspace are still
	 * the original's references, and WorkspaceInvocationHandler rebinds the workspace.
	 */
	public Object clone() throws CloneNotSupportedException {

		WorkspaceDBAspectImpl workspaceDBAspect = (WorkspaceDBAspectImpl) super
				.clone();

		if (properties != null)
			workspaceDBAspect.properties = (WorkspaceProperties) properties
					.clone();

		if (metadata != null)
			workspaceDBAspect.metadata = (TABMetadata) metadata.clone();

		return workspaceDBAspect;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private Workspace workspace;

	public Workspace getWorkspace() {
		return workspace;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}

	public File getZipFile() {
		// For example, key "roads" names workspace_roads.zip inside getPath().
		return new File(getPath(), "workspace_" + _getKey() + ".zip");
	}

	/**
	 * Cached view of the metadata properties. It is null until getMetadata builds it or
	 * setMetadata sets it, and saveProperties writes it back into the store.
	 */
	private TABMetadata metadata = null;

	// Replaces all stored "workspace metadata:" properties with the current metadata entries.
	private void applyMetadataChanges() {
		WorkspaceProperties wp = getProperties();

		Enumeration keys = wp.propertyNames();

		List keysList = new ArrayList();

		// Keys are gathered first and removed in a second loop, so the store is not changed while
		// its enumeration is being read.
		for (int count = 0; keys.hasMoreElements(); count++) {
			String k = (String) keys.nextElement();

			if (k.startsWith("workspace metadata:"))
				keysList.add(k);
		}

		for (int i = 0, len = keysList.size(); i < len; i++) {
			removeProperty((String) keysList.get(i));
		}

		// When nothing is cached, getMetadata rebuilds from the store, and the same pairs are
		// written back.
		String[][] nKeyPairs = getMetadata().getKeyValuePairs();

		for (int i = 0; i < nKeyPairs.length; i++) {
			setProperty("workspace metadata:" + nKeyPairs[i][0], nKeyPairs[i][1]);
		}
	}

	public void setMetadata(TABMetadata tabMetadata) {
		metadata = tabMetadata;
	}

	/**
	 * Built once and cached; later calls return the same object with any edits until setMetadata
	 * replaces it.
	 */
	public TABMetadata getMetadata() {
		if (metadata == null) {
			WorkspaceProperties wp = getProperties();

			Enumeration keys = wp.propertyNames();
			List keysList = new ArrayList();

			for (int count = 0; keys.hasMoreElements(); count++) {
				String k = (String) keys.nextElement();

				// Everything through the first colon, the prefix's own, is stripped: "workspace
				// metadata:Author" gives "Author", and a name containing a colon keeps it.
				if (k.startsWith("workspace metadata:"))
					keysList.add(k.substring(k.indexOf(":") + 1));
			}

			String[][] keysArray = new String[keysList.size()][2];

			for (int i = 0; i < keysArray.length; i++) {
				keysArray[i][0] = (String) keysList.get(i);
				keysArray[i][1] = getProperty("workspace metadata:"
						+ keysArray[i][0]);
			}

			// Sorted by name, then by value, so entries come out in a fixed order whatever order
			// the store enumerates them.
			Arrays.sort(keysArray, new Comparator() {

				public int compare(Object o1, Object o2) {
					String[] s0 = (String[]) o1;
					String[] s1 = (String[]) o2;

					int c = s0[0].compareTo(s1[0]);

					if (c == 0) {
						return s0[1].compareTo(s1[1]);
					}
					return c;
				}

				public boolean equals(Object obj) {
					return false;
				}

			});
			metadata = new TABMetadata();
			for (int i = 0; i < keysArray.length; i++) {
				metadata.add(keysArray[i][0], keysArray[i][1]);

			}
		}
		return metadata;

	}
}

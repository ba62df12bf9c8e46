/*
 * Saves a map session to a WOR file and its side files through listeners. The caller sets
 * mapWrapper and worFile, registers listeners, and then calls execute, which works on a clone of
 * the map wrapper. The clone's workspace is repointed at the WOR file's folder. Listeners then run
 * in a fixed order: beginSave on save listeners, table listeners once per table, layer listeners
 * once per geoset layer, the WOR write, and finally endSave.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.Context;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.writer.wor.WORWriter;
import com.obbelio.servlets.Command;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class SaveCommand implements Command {

	private List saveListeners = new ArrayList();

	private List layerEventListeners = new ArrayList();

	private List tableEventListeners = new ArrayList();

	private File worFile;

	private MapWrapper mapWrapper;

	public void addSaveListener(SaveListener saveListener) {
		saveListeners.add(saveListener);
	}

	public void addTableEventListener(TableEventListener tableEventListener) {
		tableEventListeners.add(tableEventListener);
	}

	public void addLayerEventListener(LayerEventListener layerEventListener) {
		layerEventListeners.add(layerEventListener);
	}

	public void execute() throws Exception {

		if (!this.isReadyToCallExecute()) {
			throw new Exception("Command not ready");
		}

		// Clone the mapWrapper
		MapWrapper newMapWrapper = (MapWrapper) this.mapWrapper.clone();

		Workspace workspace = newMapWrapper.getWorkspace();

		// The context is built from the workspace path before that path changes, so it refers to
		// the source folder, and the original wrapper is kept in it under "oldMapWrapper".
		Context context = new ServerContext(new File(workspace.getPath()));
		workspace.setContext(context);
		context.setAttribute("oldMapWrapper", this.mapWrapper);

		// The path must change before any listener runs, because listeners such as
		// SaveSelectionTheme and SaveWorkspaceProperties read and write files under
		// workspace.getPath().
		workspace.setPath(worFile.getParent());

		notifyBeginSaveListeners(newMapWrapper);

		// Notify the Table Events
		notifyTableEventListeners(newMapWrapper);

		// Notify the Layer Events
		notifyLayerEventListeners(newMapWrapper);

		// Write the WOR Files
		writeWORFile(newMapWrapper, worFile);

		notifyEndSaveListeners(newMapWrapper);

	}

	private void notifyBeginSaveListeners(MapWrapper mapWrapper) throws Exception {
		// Listener return values are ignored, and an exception from any listener ends the save at
		// that point.
		for (int i = 0; i < saveListeners.size(); i++) {
			((SaveListener) saveListeners.get(i)).beginSave(mapWrapper);
		}
	}

	private void notifyEndSaveListeners(MapWrapper mapWrapper) throws Exception {
		for (int i = 0; i < saveListeners.size(); i++) {
			((SaveListener) saveListeners.get(i)).endSave(mapWrapper);
		}
	}

	private void notifyLayerEventListeners(MapWrapper mapWrapper) throws Exception {
		Geoset geoset = mapWrapper.getWorkspace().getGeoset();
		for (int i = 0; i < layerEventListeners.size(); i++) {
			// Each listener receives every layer before the next listener starts.
			for (int j = 0; j < geoset.size(); j++) {
				LayerEventListener layerEventListener = (LayerEventListener) layerEventListeners.get(i);
				layerEventListener.layerEvent(mapWrapper, geoset.layerAt(j));
			}
		}

	}

	private void notifyTableEventListeners(MapWrapper mapWrapper) throws Exception {
		String[] names = mapWrapper.getWorkspace().getTableNames();
		for (int i = 0; i < tableEventListeners.size(); i++) {
			for (int j = 0; j < names.length; j++) {
				TableEventListener tableEventListener = (TableEventListener) tableEventListeners.get(i);
				tableEventListener.tableEvent(mapWrapper, mapWrapper.getWorkspace().getTable(names[j]));
			}
		}
	}

	private void writeWORFile(MapWrapper mapWrapper, File worFile) throws IOException {
		// The file is written in the workspace's charset, and the stream is closed even if writing
		// fails.
		Writer w = new OutputStreamWriter(new FileOutputStream(worFile), mapWrapper.getWorkspace().getCharset());
		try {
			WORWriter writer = new WORWriter(mapWrapper.getWorkspace());
			writer.write(w);
		} finally {
			w.close();
		}
	}

	public MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	public File getWorFile() {
		return worFile;
	}

	public void setWorFile(File worFile) {
		this.worFile = worFile;
	}

	/**
	 * The command is ready only when both the map wrapper and the WOR file are set.
	 */
	public boolean isReadyToCallExecute() {
		if ((mapWrapper == null) || (worFile == null)) {
			return false;
		}
		return true;
	}

	/**
	 * Only the registered listeners are cleared; mapWrapper and worFile keep their values.
	 */
	public void reset() {
		saveListeners = new ArrayList();
		layerEventListeners = new ArrayList();
		tableEventListeners = new ArrayList();

	}
}

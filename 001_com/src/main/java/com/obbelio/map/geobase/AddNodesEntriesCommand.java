/*
 * Creates a SharedTable entry, owned by the principal given through setPrincipal, for each
 * sharable node that has none yet. With a folder set, this covers the folder itself and every
 * entry directly inside it; otherwise it covers the files given through setFiles. execute needs
 * files or folder set first. reset clears both inputs but keeps the principal.
 */
package com.obbelio.map.geobase;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.geobase.node.Node;
import com.obbelio.map.geobase.node.NodeFactory;
import com.obbelio.servlets.Command;

import java.io.File;
import java.io.IOException;
import java.security.Principal;

/**
 * Cette commande ajoute une entree a toutes les tables associéés au nodes
 * selectionnes par l'uusager et a ceux dans le dossier selectionne.
 */
public class AddNodesEntriesCommand implements Command {

	private File[] files = null;

	private File folder = null;

	/** utilisateur crreateur du Layer */
	private Principal creator = null;

	public boolean isReadyToCallExecute() {
		// Either input is enough; when both are set, the folder wins because execute replaces
		// files with the folder's listing.
		if (files != null || folder != null) {
			return true;
		}
		return false;
	}

	public void reset() {
		files = null;
		folder = null;
	}

	public void execute() throws Exception {
		if (!isReadyToCallExecute()) {
			throw new IOException("Command not ready");
        }
		
		NodeFactory factory = new NodeFactory();
		Node node;
		if( folder != null) {
			node = factory.getNode( folder.getAbsolutePath());
			if (node != null && node.isSharable()) {
				// Checking for an existing entry first keeps repeated runs from creating a second
				// SharedTable for the same path.
				if (SharedTable.get(node.getPath()) == null) {
					new SharedTable(node.getPath()).create(creator);
				}
			}
			// Only direct children are listed, so nested subfolders are not walked.
			files = folder.listFiles();
		}

		for (int i = 0; i < files.length; i++) {
			// A path the factory returns no node for is skipped by the null check below.
			node = factory.getNode(files[i].getAbsolutePath());
			
			if (node != null && node.isSharable()) {
				if (SharedTable.get(node.getPath()) == null) {
					new SharedTable(node.getPath()).create(creator);
				}
			}
		}
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	public void setFolder(File folder) {
		this.folder = folder;
	}

	public void setPrincipal(Principal principal) {
		creator = principal;
	}

}

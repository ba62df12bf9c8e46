/*
 * Zips all files of one geobase node into nodeName.zip in the folder holding the node's path,
 * reusing that archive if it already exists; setNode must be called before execute, and getFile
 * returns the archive afterwards.
 */
package com.obbelio.map.get.server;

import com.obbelio.map.geobase.node.Node;
import com.obbelio.servlets.Command;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZipNodeCommand implements Command {

	private Node node = null;
	private File file = null;

	public boolean isReadyToCallExecute() {
		if (node != null) {
			return true;
		}
		return false;
	}

	public void reset() {
	}

	public void execute() throws Exception {
				
		if( !isReadyToCallExecute() ) {
			throw new RuntimeException( "Command not ready" );
		}
		
		file = new File(new File(node.getPath()).getParentFile(), node.getName()+".zip");
		// A build that fails deletes its partial file and rethrows, so the next call starts afresh
		// instead of reusing it.
		if (!file.exists()) {
			try {
				zipFiles(file, node.getAllFiles());
			} catch (Exception e) {
				file.delete();
				throw e;
			}
		}
	}

	private void zipFiles(File file, File[] files) throws Exception {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));

		try {
			for (int i = 0; i < files.length; i++) {
				// Entries are named by file name alone, without folders; anything that is not a
				// regular file becomes an empty entry.
				ZipEntry ze = new ZipEntry(files[i].getName());
				try {
					zos.putNextEntry(ze);

					if (files[i].isFile())
						writeFile(zos, files[i]);

				} finally {
					zos.closeEntry();
				}
			}
		} finally {
			if (zos != null)
				zos.close();
		}
	}

	private void writeFile(ZipOutputStream os, File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
		} finally {
			in.close();
		}
	}

	public void setNode(Node node) {
		this.node = node;
	}
	
	public Node getNode() {
		return node;
	}

	/**
	 * @return the file
	 */
	public File getFile() {
		return file;
	}

}

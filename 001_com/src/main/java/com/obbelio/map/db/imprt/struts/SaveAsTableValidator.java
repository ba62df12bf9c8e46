/*
 * Rejects a publish target that already exists on disk. It joins the dialog's current folder path
 * with the first selected filename, resolves that to a native path through RootReference and the
 * dialog's session, and throws SecurityException if it exists.
 */
package com.obbelio.map.db.imprt.struts;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.geobase.filedialog.Validator;
import com.obbelio.servlets.ui.fd.Constants;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

/**
 * Implement a validator to be called when select the
 * file to publish data. Rule is "The file shall not already
 * exists".
 */
public class SaveAsTableValidator implements Validator, Constants {

	public void validate(GeobaseHandler dataFileDialog)
		throws SecurityException {

		Collection selectedFiles = dataFileDialog.getSelectedFiles();

		try {

			Iterator iterator = selectedFiles.iterator();
			String geobasePathname =
				dataFileDialog.getNodeList().getPathname();

			// With no selected file, the folder itself is checked, which always exists and so
			// fails validation.
			if (iterator.hasNext()) {

				String filename = (String) iterator.next();
				geobasePathname = geobasePathname + "/" + filename;
			}

			String file =
				RootReference.getAbsolutePathFromRootDependantPath(
					geobasePathname,
					dataFileDialog.getHttpSession());
			
			File f = new File(file);
			if (f.exists()) {
				throw new SecurityException("error.cannot_write_file_already_exist");
			}
		} catch (SecurityException e) {
			// Rethrown unchanged so the generic catch below does not wrap the "already exist" key.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("error.cannot_write_file", e);
		}
	}
}

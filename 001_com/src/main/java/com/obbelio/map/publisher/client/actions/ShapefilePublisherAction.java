/*
 * Turns the selected shapefile into one table element whose files are the chosen file plus its
 * companion files. It marks the element for sending, stores it as the context's only table element
 * and asks the coordinator to show the table list page. .shx and .dbf are always added, with the
 * lowercase extension preferred and the uppercase one used otherwise, even if neither exists.
 * .sbn, .sbx and .prj are added only when one of the two casings exists. Any error shows
 * UnknowError and is logged, not rethrown.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.publisher.PublisherUtils;
import com.obbelio.map.publisher.client.PublisherError;
import com.obbelio.map.publisher.client.TableElement;
import com.obbelio.map.publisher.client.coordinators.MapInfoTablePublisherCoordinator;

import java.io.File;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShapefilePublisherAction extends AbstractAction {
	private static final Log log = LogFactory.getLog(ShapefilePublisherAction.class);
	
	public void execute() throws Exception {		
		try {
			File tabFile = (File) context.getAttribute("selectedFile");
			// This drops the last four characters and assumes a dot plus a three-letter extension:
			// "C:\maps\roads.shp" gives "C:\maps\roads". A path shorter than four characters
			// throws, which the catch below handles.
			String filePrefix = tabFile.getPath().substring(0,
					tabFile.getPath().length() - 4);
			Vector vector = new Vector();
			TableElement tableElement = new TableElement(tabFile.getName());			
			vector.addElement(tabFile);
			vector.addElement(new File(filePrefix + ".shx").exists() ? new File(filePrefix + ".shx")
					: new File(filePrefix + ".SHX"));
			vector.addElement(new File(filePrefix + ".dbf").exists() ? new File(filePrefix + ".dbf")
					: new File(filePrefix + ".DBF"));
			if (new File(filePrefix + ".sbn").exists()
					|| new File(filePrefix + ".SBN").exists()) {
				vector.addElement(new File(filePrefix + ".sbn").exists() ? new File(filePrefix + ".sbn")
						: new File(filePrefix + ".SBN"));
			}
			if (new File(filePrefix + ".sbx").exists()
					|| new File(filePrefix + ".SBX").exists()) {
				vector.addElement(new File(filePrefix + ".sbx").exists() ? new File(filePrefix + ".sbx")
						: new File(filePrefix + ".SBX"));
			}
			if (new File(filePrefix + ".prj").exists()
					|| new File(filePrefix + ".PRJ").exists()) {
				vector.addElement(new File(filePrefix + ".prj").exists() ? new File(filePrefix + ".prj")
						: new File(filePrefix + ".PRJ"));
			}
			File files[] = new File[vector.size()];
			vector.copyInto(files);
			// mark the files to be sent
			tableElement.setStatus(tableElement.getStatus() | PublisherUtils.ACTION_SEND);
			tableElement.addFiles(files);
			// This replaces any earlier tableElements array with a single-element one.
			context.setAttribute("tableElements", new TableElement[] { tableElement });
			 		
			((MapInfoTablePublisherCoordinator) context.getAttribute("coordinator")).showTableListPage();
			
		} catch (Exception e) {			
			((PublisherError) context.getAttribute("publisherError"))
			.showError("UnknowError");
			log.error(e);
		}
	}
}

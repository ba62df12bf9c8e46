/*
 * Turns the single file stored under the context attribute "selectedFile" into a one-element
 * TableElement array, stores it as "tableElements" and asks the coordinator to show the table list
 * page. parseTable opens the table through a ClientContext rooted at the file's directory and
 * rejects tables with datetime or time columns. It then builds an element marked ACTION_SEND that
 * holds all of the table's file dependencies.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.om.ClientContext;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.publisher.PublisherUtils;
import com.obbelio.map.publisher.client.PublisherError;
import com.obbelio.map.publisher.client.TableElement;
import com.obbelio.map.publisher.client.coordinators.MapInfoTablePublisherCoordinator;

import java.io.File;
import java.util.Vector;

public class MapInfoTablePublisherAction extends AbstractAction {

   public void execute() throws Exception {

        File tabFile = (File) context.getAttribute("selectedFile");
        Vector v = new Vector();
        // If parseTable throws, nothing is stored and the coordinator never shows the list page.
        v.addElement(parseTable(tabFile));
        TableElement tabless[] = new TableElement[v.size()];
        v.copyInto(tabless);

        context.setAttribute("tableElements", tabless);
        ((MapInfoTablePublisherCoordinator)context.getAttribute("coordinator")).showTableListPage();
   }

   private TableElement parseTable(File tabFile) throws Exception {
       ClientContext ec = new ClientContext(new File(tabFile.getParent()), context);

       PersistentTable table = (PersistentTable)ec.getTableFactory().createTable(tabFile);
       ColumnDefinition[] cds = table.getMapInfoTable().getColumnsDefinition();
       if (cds != null) {
           for (int k=0; k<cds.length; k++) {
               ColumnDefinition cd = cds[k];
               // Type names are compared ignoring case; the first such column reports the error
               // and aborts the whole action.
               if (cd.getType().equalsIgnoreCase("datetime") || cd.getType().equalsIgnoreCase("time")) {
                   ((PublisherError)context.getAttribute("publisherError")).showError("DateTime", "tables="+table.getFile().getName());
                   throw new Exception("datetime fields not supported");
               }
           }
       }

       File files[] = table.getAllFileDependencies();

       TableElement te = new TableElement(table.getFile().getName());

       // Seamless tables are still published, only flagged with a warning.
       if (table.getMetadata().get("\\IsSeamless") != null) {
           te.addWarning("SeamlessTable");
       }
       te.setStatus(te.getStatus() | PublisherUtils.ACTION_SEND);
       te.addFiles(files);

       return te;
   }

}

/*
 * Builds a TableElement for each distinct persistent table in the workspace held by the
 * "workspace" attribute and stores the array as "tableElements"; nothing is stored when that
 * attribute is null. extractAllFiles walks the workspace table names in order, skips
 * non-persistent tables and files already seen, and marks each element ACTION_SEND with its file
 * dependencies and columns. getLabelSources and getThematicSources scan the geoset for layers tied
 * to that table and map each label expression or theme column back to column definitions. They do
 * this through getColumnDefinition, which falls back to getExpressionColumn.
 */
package com.obbelio.map.publisher.client.actions;

import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.publisher.PublisherUtils;
import com.obbelio.map.publisher.client.TableElement;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveWorkspaceTableElementsAction extends AbstractAction {
    private static final Log log = LogFactory.getLog(RetrieveWorkspaceTableElementsAction.class);


    public void execute() throws Exception {
        Workspace workspace = (Workspace)context.getAttribute("workspace");
        if (workspace != null) {
            TableElement tableElements[] = extractAllFiles(workspace);
            context.setAttribute("tableElements", tableElements);
        }
    }

    private TableElement[] extractAllFiles(Workspace workspace) throws Exception {
        String[] tableNames = workspace.getTableNames();
        Vector v = new Vector();
        // Maps a table's file path to its element, used here only to detect duplicates; v keeps
        // the output order.
        Hashtable h = new Hashtable();
        LinkedHashSet set = new LinkedHashSet();
        for (int i=0; i<tableNames.length; i++) {
            Table table = workspace.getTable(tableNames[i]);
            if (table != null && table instanceof PersistentTable) {
                PersistentTable ptable = (PersistentTable)table;
                // The key is the file path, not the table name, so two workspace names opening the
                // same file give one element, named after the first.
                String key = ptable.getFile().toString();
                if (h.get(key) == null) { // don't allow duplicates
                    File files[] = ptable.getAllFileDependencies();

                    TableElement te = new TableElement(tableNames[i]);

                    te.setStatus(te.getStatus() | PublisherUtils.ACTION_SEND);
                    te.addFiles(files);
                    // Label and thematic columns are computed only when column definitions exist;
                    // otherwise all three stay null.
                    ColumnDefinition cds[] = table.getColumnDefinitions(workspace.getContext());
                    if (cds != null) {
                        te.setCols(cds);
                        te.setLabelColumns(getLabelSources(cds, workspace, table));
                        te.setThematicColumns(getThematicSources(cds, workspace, table));
                    }
                    h.put(key, te);
                    v.addElement(te);
                }
            }
        }
        TableElement tabless[] = new TableElement[v.size()];
        v.copyInto(tabless);
        return tabless;
    }

    private ColumnDefinition[] getLabelSources(ColumnDefinition cds[], Workspace workspace, Table table) throws Exception {
        Vector v = new Vector();
        // A table shown in several labelled layers adds each layer's columns, so the result can
        // hold duplicates.
        for (int i = 0; i < workspace.getGeoset().size(); i++) {
            LayerInterface li = workspace.getGeoset().layerAt(i);
            if (li instanceof Labelable) {
                TableLayer layer = (TableLayer) li;
                if (workspace.getTable(layer.getName()).equals(table) && layer.getLabel() != null) {
                    v.addAll(getColumnDefinition(cds, layer.getLabel().getWithSQL()));
                }
            }
        }
        ColumnDefinition labelColumns[] = new ColumnDefinition[v.size()];
        v.copyInto(labelColumns);
        return labelColumns;
    }

    private ColumnDefinition[] getThematicSources(ColumnDefinition cds[], Workspace workspace, Table table) throws Exception {
        Vector v = new Vector();
        for (int i = 0; i < workspace.getGeoset().size(); i++) {
            LayerInterface li = workspace.getGeoset().layerAt(i);
            // Only theme layers with a parent count, and the parent's name is resolved to a table
            // before comparing.
            if (li instanceof ThemeLayer &&
                    ((ThemeLayer) li).getParent() != null &&
                    workspace.getTable(((ThemeLayer) li).getParent().getName()).equals(table)) {
                v.addAll(getColumnDefinition(cds, ((ThemeLayer) li).getThemeColumn()));
            }
        }
        ColumnDefinition thematicColumns[] = new ColumnDefinition[v.size()];
        v.copyInto(thematicColumns);
        return thematicColumns;
    }

    /**
     * Exact name matches, ignoring case, come first; only when none match is colName treated as an
     * expression. Example: "Name" matches column NAME directly, while "NAME + CODE" matches
     * nothing and goes on to getExpressionColumn.
     */
    private Vector getColumnDefinition(ColumnDefinition cds[], String colName) throws Exception {
        Vector v = new Vector();
        for (int j = 0; j < cds.length; j++) {
            if (cds[j].getName().equalsIgnoreCase(colName)) {
                v.addElement(cds[j]);
            }
        }
        if (v.size() < 1) {
            return getExpressionColumn(colName, cds);
        }
        return v;
    }

    private boolean isLetterOrQuotes(char ch) {
        if (Character.isLetter(ch) || ch=='"') {
            return true;
        }
        return true;
    }

    /**
     * Matching is a case-sensitive substring search on the stripped expression. Example: "NAME + '
     * ' + CODE" becomes "NAME''CODE", which contains both NAME and CODE, so both are returned in
     * cds order; a column named NAM would also match.
     */
    public Vector getExpressionColumn(String col, ColumnDefinition cds[]) {
        // strips '+' and whitespace so that columns used in a concatenation can be found
        String c = col.replaceAll("[\\+\\s]","");

        Vector v = new Vector();
        for (int i=0; i<cds.length; i++) {
            if (c.indexOf(cds[i].getName())>-1) {
                boolean add=true;
                // Only the first occurrence of the name has its neighbouring characters examined.
                int ind = c.indexOf(cds[i].getName());
                if (ind>0 && !isLetterOrQuotes(c.charAt(ind-1))) {
                    add=false;
                }
                if ((ind+cds[i].getName().length()) < c.length() && !isLetterOrQuotes(c.charAt(ind+cds[i].getName().length()))) {
                    add=false;
                }
                if (add) v.addElement(cds[i]);
            }
        }
        return v;
    }

}

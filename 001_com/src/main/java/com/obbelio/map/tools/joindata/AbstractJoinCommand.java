/*
 * Base for commands that join a data table to a geographic table and write the result as a new
 * table. Callers set two table paths, two key column names and an output path through the setters,
 * and subclasses do the work in _save. The helpers turn a table path into its .tab or .TAB file,
 * open it through the shared ServerContext and load it as a layer into the shared MapJ instance,
 * which every load in one command reuses.
 */
package com.obbelio.map.tools.joindata;

import com.obbelio.map.loader.TabLoader;
import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.Table;
import com.zalberio.dp.Feature;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractJoinCommand implements JoinCommand {
    /**
     * Accepts a letter or underscore followed by letters, digits or underscores, using Unicode
     * letter and number classes, so "area_1" passes while "1area" and "area-1" fail.
     */
    public static String MAPINFO_TABLE_COLUMN_NAME_REGEX = "[\\pL_][\\pL\\pN_]*";

    ServerContext serverContext = new ServerContext();

    protected MapJ mapj = new MapJ();

    String geoTableId;

    String geoTable;

    String dataTableId;

    String dataTable;

    String newTable;

    public void setGeoTableID(String column) {
        this.geoTableId = column;
    }

    public void setGeoTable(String geoTable) {
        this.geoTable = geoTable;
    }

    public void setDataTableID(String column) {
        this.dataTableId = column;
    }

    public void setDataTable(String dataTable) {
        this.dataTable = dataTable;
    }

    public void setNewTableName(String pathname) {
        this.newTable = pathname;
    }


    /**
     * Flattens each Feature into an ArrayList of its attributes in column order, keeping the input
     * order of features; an empty input gives an empty list.
     */
    List convertToAttributeList(List featureList)
            throws Exception {
        List parentList = new LinkedList();

        for (Iterator it = featureList.iterator(); it.hasNext();) {
            Feature f = (Feature) it.next();
            int attributeCount = f.getAttributeCount();
            List attributeList = new ArrayList(attributeCount);
            for (int i = 0; i < attributeCount; i++) {
                attributeList.add(f.getAttribute(i));
            }
            parentList.add(attributeList);
        }
        return parentList;
    }


    /**
     * Accepts the path with or without a .tab suffix in any case: "roads.Tab" and "roads" both
     * reduce to "roads", then roads.tab is tried before roads.TAB; the exception message is the
     * path without the suffix.
     */
    protected File getTABFile(String pathname) throws FileNotFoundException {
        String s = pathname;
        if (s.toLowerCase().endsWith(".tab")) {
            s = s.substring(0, s.length() - 4);
        }

        File file = new File(s + ".tab");

        if (!file.exists()) {
            file = new File(s + ".TAB");
            if (!file.exists()) {
                throw new FileNotFoundException(s);
            }
        }

        return file;
    }


    protected Table createTable(String filePathname) throws Exception {
        File file = getTABFile(filePathname);
        return serverContext.getTableFactory().createTable(file);
    }

    /**
     * Loads the table into the shared mapj and returns the resulting layer, passing the Table's
     * toString value as the layer name.
     */
    protected FeatureLayer getLayer(String tablePathname) throws Exception {
        Table table = createTable(tablePathname);
        TabLoader loader = TabLoaderFactory.createTabLoader(table);
        return loader.load(mapj, table.toString());
    }

    public abstract void _save() throws Exception;


}

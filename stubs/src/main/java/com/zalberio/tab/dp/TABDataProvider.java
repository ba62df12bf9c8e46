/* Stand-in for the mapping engine: the provider of the TAB tables of a folder. The tables are held in memory for
   the life of the JVM, shared by all providers of the folder. A table first read takes the attributes of its
   .DAT file (read by the application's com.zalberio.dp.dat.SimpleDATReader), one feature per record, keyed by
   record number; the .MAP geometries are not decoded. A table without that file starts empty, as does one made by
   createTable. Nothing is written to disk. */
package com.zalberio.tab.dp;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.annotation.AnnotationDataProvider;
import com.zalberio.dp.dat.ColumnInfo;
import com.zalberio.dp.dat.DATReader;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.TableInfoImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TABDataProvider extends AnnotationDataProvider {

    private static final Map<String, Table> TABLES = new HashMap<String, Table>();

    private final String folder;

    public TABDataProvider(String folder) {
        super((TableInfo) null);
        this.folder = folder;
    }

    /** Makes an empty table with the given columns, named by the table info, in place of any held one. */
    public void createTable(TableInfo tableInfo) throws Exception {
        synchronized (TABLES) {
            TABLES.put(key(tableInfo.getName()), new Table(new TableInfoImpl(tableInfo)));
        }
    }

    protected Table getTable(TableDescHelper tableDescHelper) throws Exception {
        String name = tableDescHelper.getTableName();
        synchronized (TABLES) {
            Table table = TABLES.get(key(name));
            if (table == null) {
                table = load(new File(folder, baseName(name) + "." + attributeExtension()), name,
                        charset(tableDescHelper));
                TABLES.put(key(name), table);
            }
            return table;
        }
    }

    /** The extension of the attribute file beside the table. */
    protected String attributeExtension() {
        return "dat";
    }

    /** The character set of the attribute file (null: the platform's). */
    protected String charset(TableDescHelper tableDescHelper) {
        return null;
    }

    private String key(String tableName) {
        return new File(folder, baseName(tableName)).getAbsolutePath().toLowerCase();
    }

    private static String baseName(String tableName) {
        int dot = tableName.lastIndexOf('.');
        return dot > 0 ? tableName.substring(0, dot) : tableName;
    }

    private static Table load(File file, String name, String charset) throws Exception {
        File[] files = file.getParentFile() != null ? file.getParentFile().listFiles() : null;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().equalsIgnoreCase(file.getName())) {
                file = files[i];
            }
        }
        if (!file.exists()) {
            return new Table(new TableInfoImpl(baseName(name), null, new String[0], new int[0], 0, null, false));
        }
        DATReader reader = (DATReader) Class.forName("com.zalberio.dp.dat.SimpleDATReader")
                .getConstructor(String.class, ColumnInfo[].class, String.class)
                .newInstance(file.getPath(), null, charset);
        try {
            int n = reader.getColumnInfoCount();
            String[] names = new String[n];
            int[] types = new int[n];
            for (int i = 0; i < n; i++) {
                names[i] = reader.getColumnInfo(i).getName();
                types[i] = columnType(reader.getColumnInfo(i).getType());
            }
            Table table = new Table(new TableInfoImpl(baseName(name), null, names, types, n, null, false));
            for (int r = 1; r <= reader.getRecordCount(); r++) {
                if (reader.isDeleted(r)) {
                    continue;
                }
                Attribute[] atts = new Attribute[n];
                for (int i = 0; i < n; i++) {
                    atts[i] = reader.getValue(r, i, null);
                }
                table.features.add(new FeatureImpl(atts, new PrimaryKey(new Attribute(r)), null, null, null));
            }
            return table;
        } finally {
            reader.dispose();
        }
    }

    /** The column type code (see TableInfo) of a .DAT column type letter. */
    private static int columnType(int letter) {
        switch (letter) {
        case 'D':
            return 8;
        case 'F':
        case 'N':
            return 6;
        case 'I':
            return 4;
        case 'L':
            return 1;
        case 'S':
            return 3;
        default:
            return 7;
        }
    }
}

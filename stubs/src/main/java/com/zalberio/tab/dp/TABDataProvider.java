/* Stand-in for the mapping engine: the provider of the TAB tables of a folder. The tables are held in memory, shared by
   all providers of the folder, and read again when their .DAT file changes on disk. A table first read takes the
   attributes of its .DAT file (read by the application's com.zalberio.dp.dat.SimpleDATReader), one feature per
   record, keyed by record number; the .MAP geometries are not decoded. A table without that file starts empty.
   createTable writes the table under its name (its column definitions; a name without an extension takes .TAB) and
   its .DAT, each change its .DAT (the attributes, in the platform's character set, as they are read); no .MAP is
   written. */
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

import com.zalberio.dp.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class TABDataProvider extends AnnotationDataProvider {

    private static final Map<String, Table> TABLES = new HashMap<String, Table>();
    /** The last-modified time of each held table's attribute file when it was read or written (0: none). */
    private static final Map<String, Long> STAMPS = new HashMap<String, Long>();

    private final String folder;

    public TABDataProvider(String folder) {
        super((TableInfo) null);
        this.folder = folder;
    }

    /** Makes an empty table with the given columns, named by the table info, in place of any held one. */
    public void createTable(TableInfo tableInfo) throws Exception {
        Table table = new Table(new TableInfoImpl(tableInfo));
        synchronized (TABLES) {
            TABLES.put(key(tableInfo.getName()), table);
            STAMPS.put(key(tableInfo.getName()), attributeFile(tableInfo.getName()).lastModified());
        }
        write(tableInfo.getName(), table, true);
    }

    protected Table getTable(TableDescHelper tableDescHelper) throws Exception {
        String name = tableDescHelper.getTableName();
        synchronized (TABLES) {
            Table table = TABLES.get(key(name));
            File file = attributeFile(name);
            if (table == null || !Long.valueOf(file.lastModified()).equals(STAMPS.get(key(name)))) {
                table = load(file, name, charset(tableDescHelper));
                TABLES.put(key(name), table);
                STAMPS.put(key(name), file.lastModified());
            }
            return table;
        }
    }

    public PrimaryKey addFeature(TableDescHelper tableDescHelper, Feature feature) throws Exception {
        PrimaryKey key = super.addFeature(tableDescHelper, feature);
        write(tableDescHelper.getTableName(), getTable(tableDescHelper), false);
        return key;
    }

    public PrimaryKey updateFeature(TableDescHelper tableDescHelper, PrimaryKey primaryKey, Feature feature)
            throws Exception {
        PrimaryKey key = super.updateFeature(tableDescHelper, primaryKey, feature);
        write(tableDescHelper.getTableName(), getTable(tableDescHelper), false);
        return key;
    }

    public void deleteFeature(TableDescHelper tableDescHelper, PrimaryKey primaryKey) throws Exception {
        super.deleteFeature(tableDescHelper, primaryKey);
        write(tableDescHelper.getTableName(), getTable(tableDescHelper), false);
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

    /** The attribute file of a table, in any case. */
    private File attributeFile(String tableName) {
        return find(new File(folder, baseName(tableName) + "." + attributeExtension()));
    }

    /** The file of that name in any case, else the file itself. */
    private static File find(File file) {
        File[] files = file.getParentFile() != null ? file.getParentFile().listFiles() : null;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().equalsIgnoreCase(file.getName())) {
                return files[i];
            }
        }
        return file;
    }

    private static Table load(File file, String name, String charset) throws Exception {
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

    /** Writes the table's .DAT, and when asked its .TAB under its name, beside its other files (TAB tables only). */
    private void write(String name, Table table, boolean withTab) throws Exception {
        if (!"dat".equals(attributeExtension())) {
            return;
        }
        synchronized (table) {
            TableInfo info = table.tableInfo;
            int n = info.getColumnCount();
            char[] letters = new char[n];
            int[] sizes = new int[n];
            int recordSize = 1;
            for (int i = 0; i < n; i++) {
                letters[i] = columnLetter(info.getColumnType(i));
                sizes[i] = letters[i] == 'S' ? 2 : letters[i] == 'F' ? 8 : letters[i] == 'C' || letters[i] == 'L' ? 1
                        : 4;
                for (Feature f : table.features) {
                    if (letters[i] == 'C' && i < f.getAttributeCount()) {
                        sizes[i] = Math.min(254, Math.max(sizes[i], f.getAttribute(i).getString().getBytes().length));
                    }
                }
                recordSize += sizes[i];
            }
            File dat = find(new File(folder, baseName(name) + ".DAT"));
            if (withTab) {
                StringBuilder tab = new StringBuilder("!table\r\n!version 300\r\n!charset WindowsLatin1\r\n\r\n"
                        + "Definition Table\r\n  Type NATIVE Charset \"WindowsLatin1\"\r\n  Fields " + n + "\r\n");
                for (int i = 0; i < n; i++) {
                    tab.append("    ").append(info.getColumnName(i)).append(' ')
                            .append(letters[i] == 'C' ? "Char (" + sizes[i] + ")" : letters[i] == 'L' ? "Logical"
                            : letters[i] == 'S' ? "SmallInt" : letters[i] == 'F' ? "Float" : letters[i] == 'D' ? "Date"
                            : "Integer").append(" ;\r\n");
                }
                File file = new File(folder, name.equals(baseName(name)) ? name + ".TAB" : name);
                try (OutputStream out = new FileOutputStream(find(file))) {
                    out.write(tab.toString().getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            ByteBuffer header = ByteBuffer.allocate(33 + 32 * n).order(ByteOrder.LITTLE_ENDIAN);
            Calendar today = Calendar.getInstance();
            header.put((byte) 3).put((byte) (today.get(Calendar.YEAR) - 1900))
                    .put((byte) (today.get(Calendar.MONTH) + 1)).put((byte) today.get(Calendar.DAY_OF_MONTH))
                    .putInt(table.features.size()).putShort((short) (33 + 32 * n)).putShort((short) recordSize).position(32);
            for (int i = 0; i < n; i++) {
                byte[] columnName = info.getColumnName(i).getBytes(StandardCharsets.ISO_8859_1);
                int start = header.position();
                header.put(columnName, 0, Math.min(11, columnName.length)).position(start + 11);
                header.put((byte) letters[i]).position(start + 16);
                header.put((byte) sizes[i]).put((byte) 0).position(start + 32);
            }
            header.put((byte) 13);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(header.array());
            for (Feature f : table.features) {
                ByteBuffer record = ByteBuffer.allocate(recordSize).order(ByteOrder.LITTLE_ENDIAN);
                record.put((byte) ' ');
                for (int i = 0; i < n; i++) {
                    Attribute a = i < f.getAttributeCount() ? f.getAttribute(i) : new Attribute();
                    boolean none = a == null || a.get() == null;
                    switch (letters[i]) {
                    case 'C':
                        byte[] text = none ? new byte[0] : a.getString().getBytes();
                        for (int b = 0; b < sizes[i]; b++) {
                            record.put(b < text.length ? text[b] : (byte) ' ');
                        }
                        break;
                    case 'L':
                        record.put((byte) (!none && a.getBoolean() ? 'T' : 'F'));
                        break;
                    case 'S':
                        record.putShort(none ? 0 : (short) a.getInt());
                        break;
                    case 'F':
                        record.putDouble(none ? 0 : a.getDouble());
                        break;
                    case 'D':
                        Calendar day = Calendar.getInstance();
                        if (!none) {
                            day.setTime(a.getDate());
                        }
                        record.putShort((short) (none ? 0 : day.get(Calendar.YEAR)))
                                .put((byte) (none ? 0 : day.get(Calendar.MONTH) + 1))
                                .put((byte) (none ? 0 : day.get(Calendar.DAY_OF_MONTH)));
                        break;
                    default:
                        record.putInt(none ? 0 : a.getInt());
                    }
                }
                bytes.write(record.array());
            }
            try (OutputStream out = new FileOutputStream(dat)) {
                bytes.writeTo(out);
            }
            synchronized (TABLES) {
                STAMPS.put(key(name), dat.lastModified());
            }
        }
    }

    /** The .DAT column type letter of a column type code (see TableInfo). */
    private static char columnLetter(int type) {
        switch (type) {
        case 1:
            return 'L';
        case 2:
        case 3:
            return 'S';
        case 4:
            return 'I';
        case 5:
        case 6:
        case 9:
            return 'F';
        case 8:
            return 'D';
        default:
            return 'C';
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

/*
 * Exports translatable property bundles to one tab-separated UTF-16LE text file. The base paths
 * come from a list file and are sorted by a TreeSet. getBundleFiles resolves each path to its
 * canonical form, and getBundleMap loads each existing locale variant into a bundle → key → locale
 * → value map. main then writes one row per bundle key, with one column per entry of locales.
 * Missing translations become the @NULL@ marker, and missing comments become empty cells.
 */
package com.obbelio.util.bundletranslator;

import de.schlichtherle.io.FileReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class CSVExporter {

    /**
     * Suffix appended by getBundleMap; getBundleFiles writes ".properties" literally, so the two
     * must stay in sync.
     */
    public static String EXT = ".properties";
    public static final String EMPTY = "";
    /**
     * Written into any locale column where the bundle has no value for that key, except the
     * comments column.
     */
    public static final String NULL = "@NULL@";
    public static String FILE_NAME = "d:/kms_bundles_2011Dec_Test.txt";
    public static final String COMMENTS = "comments";
    /**
     * Order fixes both the column order and the order files are loaded. "default" means the file
     * with no locale suffix; every other entry, including "comments", maps to a
     * base_<entry>.properties file.
     */
    private static String[] locales = new String[]{"comments", "default",
                "fr", "de", "fi"};

    /**
     * Read errors are logged and not rethrown, so a missing list file yields an empty set and an
     * export with only the header row.
     */
    private static Set<String> getBundlesForTranslation() {

        Set<String> bundles = new TreeSet<String>();
        BufferedReader listReader = null;
        try {

            // Relative path, so it is resolved against the working directory.
            listReader = new BufferedReader(new FileReader(
                    "./src/java/com/obbelio/util/bundletranslator/bundles_list.txt"));
            String bundlePath = listReader.readLine();
            while (bundlePath != null) {
                bundles.add(bundlePath);
                bundlePath = listReader.readLine();
            }

        } catch (Exception ex) {
            Logger.getLogger(CSVExporter.class.getName()).log(Level.SEVERE,
                    null, ex);
        } finally {
            if (listReader != null) {
                try {
                    listReader.close();
                } catch (IOException ex) {
                    Logger.getLogger(CSVExporter.class.getName()).log(Level.SEVERE,
                            null, ex);
                }
            }
        }
        return bundles;
    }

    public static void main(String[] args) throws Exception {
        String exportFile = FILE_NAME;
        if (args.length > 0) {
            exportFile = args[0];
        }
        // UTF-16LE with a leading U+FEFF so readers can detect the encoding.
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(exportFile), Charset.forName("UTF-16LE")));
        try {

            Map<String, List<File>> localeFiles = getBundleFiles();

            List<String> line = new ArrayList<String>();
            // byte order mark
            out.write("\uFEFF");
            // Header has two fixed columns plus one per locale, seven columns in all.
            line.add("FileName");
            line.add("key");
            for (String l : locales) {
                line.add(l);
            }
            writeLine(out, line.toArray(new String[0]));

            Map<String, Map<String, Map<String, String>>> bundleValues = getBundleMap(
                    localeFiles, locales);
            for (String bundle : bundleValues.keySet()) {
                Map<String, Map<String, String>> keyValues = bundleValues
                        .get(bundle);
                for (String lKey : keyValues.keySet()) {
                    line.clear();
                    line.add(bundle);
                    line.add(lKey);
                    Map<String, String> vals = keyValues.get(lKey);
                    for (String l : locales) {

                        // Keeps each row at seven cells even when a locale file lacks the key or
                        // failed to load.
                        line.add(vals.keySet().contains(l) ? vals.get(l)
                                : (l.equals(COMMENTS) ? EMPTY : NULL));
                    }
                    writeLine(out, line.toArray(new String[0]));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try {

                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns canonical base path → existing locale files, printing each one found; for base
     * "/w/res/msg", "fr" gives "/w/res/msg_fr.properties" and "default" gives
     * "/w/res/msg.properties".
     */
    private static Map<String, List<File>> getBundleFiles()
            throws IOException {
        Map<String, List<File>> localeFiles = new HashMap<String, List<File>>();

        for (String path : getBundlesForTranslation()) {
            File file = new File(path);
            String key = file.getCanonicalPath();
            // Duplicate list lines that resolve to the same canonical path share one entry.
            List<File> lst = localeFiles.get(key);
            if (lst == null) {
                lst = new ArrayList<File>();
                localeFiles.put(key, lst);
            }
            for (String locale : locales) {
                File lfile = new File(file.getCanonicalPath()
                        + (locale.equals("default") ? ("") : ("_" + locale))
                        + ".properties");
                if (lfile.exists()) {
                    System.out.println(lfile.getCanonicalPath());
                    lst.add(lfile);
                }
            }
        }
        return localeFiles;
    }

    /**
     * Bundles come out in HashMap order. Keys use a LinkedHashMap, so they keep the order of first
     * appearance, scanning locales in array order.
     */
    private static Map<String, Map<String, Map<String, String>>> getBundleMap(
            Map<String, List<File>> localeFiles, String[] locales)
            throws Exception {
        long fileCount = 0;
        Map<String, Map<String, Map<String, String>>> result = new HashMap<String, Map<String, Map<String, String>>>();
        for (String bundleFile : localeFiles.keySet()) {
            String bundle = getBundleFromFile(bundleFile);
            Map<String, Map<String, String>> localeValues = new LinkedHashMap<String, Map<String, String>>();
            result.put(bundle, localeValues);
            for (String locale : locales) {
                // Rebuilds each file name from the canonical key instead of reading the list from
                // getBundleFiles, then checks existence again.
                File file = new File(bundleFile
                        + (("default".equals(locale)) ? EXT : ("_" + locale + EXT)));
                if (file.exists()) {
                    PropertiesConfiguration p = new PropertiesConfiguration();
                    // Disables the comma list delimiter, so a value containing commas is not split
                    // into a list and getString returns it whole.
                    p.setListDelimiter('\0');
                    try {

                        p.load(file);
                    } catch (Exception ex) {
                        System.out
                                .println("------------------------------------------------------------");
                        System.out.println("Error loading in p.load : "
                                + file.getCanonicalPath());
                        System.out.println(ex.toString());
                        System.out
                                .println("------------------------------------------------------------");
                        // Skips only this locale. The bundle's other locales still load, and this
                        // column later shows @NULL@.
                        continue;
                    }
                    fileCount++;
                    System.out.println("Fichiers analysйs: " + fileCount
                            + ", bundles au total: "
                            + localeFiles.values().size()
                            + ", fichier courant: "
                            + file.getCanonicalPath());
                    for (Iterator it = p.getKeys(); it.hasNext();) {
                        Object keyObject = it.next();
                        String pKey = (String) keyObject;
                        String pVal = p.getString(pKey);
                        // Null and "" both collapse to EMPTY, so a blank value is still recorded
                        // as present and does not become @NULL@.
                        if (StringUtils.isEmpty(pVal)) {
                            pVal = EMPTY;
                        }
                        boolean isException = false;
                        if (!(isException)) {
                            Map<String, String> values = localeValues
                                    .get(pKey);
                            if (values == null) {
                                values = new HashMap<String, String>();
                            }
                            // One value per locale per key; a key repeated across locale files
                            // merges into the same inner map.
                            values.put(locale, pVal);
                            localeValues.put(pKey, values);
                        }
                    }
                }
            }
        }
        System.out.println("Finished analysing the files");
        return result;
    }

    /**
     * Cells are joined by tabs without quoting, so a tab or line break inside a value shifts the
     * columns.
     */
    public static void writeLine(BufferedWriter writer, String[] line)
            throws IOException {
        for (int i = 0; i < line.length; i++) {
            if (i > 0) {
                writer.write("\t");
            }
            String newLine = line[i];

            // Only values containing "{" are treated as MessageFormat patterns, where '' stands
            // for one quote; for example "it''s {0}" is exported as "it's {0}". Values without a
            // brace keep doubled quotes.
            if (newLine.contains("{") && newLine.contains("''")) {
                newLine = newLine.replace("''", "'");
            }
            writer.write(newLine);
        }
        writer.newLine();
    }

    /**
     * Copies in 1 KB chunks until read returns a negative count, then closes both streams. A
     * zero-length read just loops again.
     */
    public static final void copyInputStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }

        in.close();
        out.close();
    }

    /**
     * Strips the working directory's canonical path plus one separator and normalises backslashes,
     * so with working directory "/w", "/w/res/msg" becomes "res/msg". This assumes the bundle lies
     * under the working directory.
     */
    private static String getBundleFromFile(String bundleFile)
            throws IOException {
        return bundleFile.substring(new File(".").getCanonicalPath().length() + 1).replace('\\', '/');
    }
}

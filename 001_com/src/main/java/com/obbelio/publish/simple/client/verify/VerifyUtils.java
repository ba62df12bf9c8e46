package com.obbelio.publish.simple.client.verify;

import com.obbelio.map.om.MITABTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyUtils {
    private static final Log log = LogFactory.getLog(VerifyUtils.class);
    /**
     * Holds the comma-separated lists of verifier class names, and each check's message and type
     * list.
     */
    private static final ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.publish.simple.client.verify.verify");

    /**
     * Check errors that prevent workspace from being openned.
     *
     * @return a list of strings with messages for the user.
     */
    public static List verifyWorErrors(Applet applet, File workspaceFile, Locale locale) throws Exception {
        // Only the file is passed; the workspace is null, so the listed checks must work from the
        // file alone.
        return verify(applet, null, workspaceFile, locale, verifyConfig.getString("errorsWor").split("[,]"));
    }

    /**
     * Check errors with the workspace.
     *
     * @return a list of strings with messages for the user.
     */
    public static List verifyWorkspaceErrors(Applet applet, Workspace workspace, Locale locale) throws Exception {
        log.info("verifyWorkspaceErrors " + verifyConfig.getString("errorsWorkspace"));
        // No file is passed here; checks that read workspaceFile would get null.
        return verify(applet, workspace, null, locale, verifyConfig.getString("errorsWorkspace").split("[,]"));
    }

    /**
     * Check warnings about the workspace.
     *
     * @return a list of strings with messages for the user.
     */
    public static List verifyWorkspaceWarnings(Applet applet, Workspace workspace, Locale locale) throws Exception {
        log.info("verifyWorkspaceWarnings " + verifyConfig.getString("warnings"));
        return verify(applet, workspace, null, locale, verifyConfig.getString("warnings").split("[,]"));
    }

    /**
     * Instantiates each named verifier class and collects its messages.
     *
     * @return a list of strings with messages for the user.
     */
    public static List verify(Applet applet, Workspace workspace,
                              File workspaceFile, Locale locale,
                              String[] classes) throws Exception {
        List messages = new ArrayList();
        for (String clazz : classes) {
            // Blank entries, e.g. from "a, ,b", are skipped. The name is loaded untrimmed, so
            // entries must not have spaces around the commas.
            if ((clazz != null) & (clazz.trim().length() > 0)) {
                log.info("loading class :" + clazz);
                // Each listed class needs a public no-argument constructor and must implement
                // ClientVerify. A load or construction failure propagates and stops the whole run.
                Class loaderClass = (VerifyUtils.class).getClassLoader().loadClass(clazz);
                Constructor constructor = loaderClass.getConstructor(new Class[]{});
                ClientVerify verify = (ClientVerify) constructor.newInstance(new Object[]{});
                verify.setApplet(applet);
                verify.setWorkspace(workspace);
                verify.setWorkspaceFile(workspaceFile);
                verify.setLocale(locale);
                // A null result means no problem. Messages keep the order of the configured list.
                String message = verify.verify();
                if (message != null) {
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    /**
     * Check to see if a given table uses text objects.
     *
     * @param table the table to check
     * @return true if the table uses text objects.
     */
    public static boolean hasTextObjects(Table table) throws IOException {
        // Only MITAB tables are read; any other table reports no text objects.
        if (!(table instanceof MITABTable)) {
            return false;
        }
        File[] files = ((MITABTable) table).getAllFileDependencies();
        for (File file : files) {
            // Only .map dependencies are opened, and the search stops at the first one with text
            // objects.
            if (file.getName().toLowerCase().endsWith(".map")) {
                if (hasTextObjects(file)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check to see if a given map file has text objects.
     *
     * @param mapfile the mapfile to check
     * @return true if the mapfile uses text objects.
     */
    public static boolean hasTextObjects(File mapfile) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(mapfile, "r");
        try {
            // Reads a 4-byte little-endian count at offset 328. For example, bytes 02 01 00 00
            // give 2 + 256 = 258.
            raf.seek(328);
            int b0 = raf.read();
            int b1 = raf.read();
            int b2 = raf.read();
            int b3 = raf.read();
            // If the file ends early, read returns -1 and the sum is negative. A set high bit in
            // the fourth byte also makes it negative, so both cases return false.
            int count = (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
            if (count <= 0) {
                return false;
            }
        } finally {
            // The file is closed on the early return as well.
            raf.close();
        }
        return true;
    }
}

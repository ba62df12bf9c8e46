/*
 * Builds one record per maintenance repository from the files in a folder. A manifest supplies the
 * version and a name, preferring the locale's language, a readme text file supplies a path, and an
 * operation log in properties form supplies user, action and date. processRepositoryFolder walks
 * the repository folders and hands the first subdirectory of each to processFolder. processFolder
 * runs the manifest, readme and log readers in turn on one shared record, and only records that
 * received a version are kept. Records compare by their version strings.
 */
package com.obbelio.map.system.maintenance;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Implements raw Comparable, so compareTo accepts any Object and casts it.
 */
public class MaintenanceHistory implements Comparable {

    private String version;

    private String date;

    private String name;

    private String user;
    
    private String action;    

    private String readMeFilePath;

    public static ArrayList<MaintenanceHistory> processRepositoryFolder(File[] repositories,
    Locale locale) {
        // Stays null when repositories is null; otherwise the result is a list, which may be
        // empty.
        ArrayList<MaintenanceHistory> histories = null;

        if (repositories != null) {
            histories = new ArrayList<MaintenanceHistory>();
            for (File file : repositories) {
                // An I/O failure in one repository drops only that repository, and the loop goes
                // on with the next.
                try {
                    File[] directories = file.listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname.isDirectory();
                        }
                    });

                    // Only directories[0] is read, and listFiles gives no ordering, so with
                    // several subdirectories which one is used is not fixed. A plain file entry
                    // makes listFiles return null and is skipped.
                    if (directories != null && directories.length != 0) {
                        MaintenanceHistory history = processFolder(directories[0], locale);
                        // Records with no version line in the manifest are dropped, including
                        // folders that have no manifest at all.
                        if (history.getVersion() != null) {
                            histories.add(history);
                        }
                    }
                } catch (FileNotFoundException ex) {
                } catch (IOException ex) {
                }
            }
        }

        return histories;
    }

    public static MaintenanceHistory processFolder(File repository,
    Locale locale) throws FileNotFoundException, IOException {
        MaintenanceHistory history = new MaintenanceHistory();

        // The language code selects the localized manifest key and readme file; for Locale.FRANCE
        // it is "fr".
        processManifestFile(repository, locale.getLanguage(), history);

        processReadmeFile(repository, history, locale.getLanguage());

        processOperationLogFile(repository, history);		

        return history;
    }

    private static void processManifestFile(File repository, String locale,
    MaintenanceHistory history) throws IOException {


        String manifestPath = repository.getAbsolutePath() + File.separator
        + "MANIFEST.MF";
        File manifestFile = new File(manifestPath);
        if (manifestFile.exists()) {

            String fields[];
            String nameKey = null;
            List<String> lines = null;
            // Lines are read in ISO 8859-1; keys are trimmed and lowercased before matching, but
            // values are not.
            lines = FileUtils.readLines(manifestFile, "iso-8859-1");
            for (String line : lines) {

                // The split happens at every colon, so fields[1] is only the text between the
                // first and second colon, untrimmed: "Version: 1.2" stores " 1.2" with its leading
                // space.
                fields = line.split(":");
                if (fields[0].trim().toLowerCase().equals("version")) {
                    history.setVersion(fields[1]);
                } else {
                    // A localized name takes precedence over the generic one
                    nameKey = MaintenanceConstants.NAME_PROPERTY + "_" + locale;
                    if (fields[0].toLowerCase().trim().equals(nameKey)) {
                        history.setName(fields[1]);
                    } else {
                        // A localized-key line sets the name whenever it is met, and a generic-key
                        // line only while the name is still null. With the localized line first
                        // the generic one is ignored, and with the generic line first the
                        // localized one overwrites it.
                        if (history.getName() == null) {
                            nameKey = MaintenanceConstants.NAME_PROPERTY;
                            if (fields[0].toLowerCase().trim().equals(nameKey)) {
                                history.setName(fields[1]);
                            }
                        }
                    }
                }

            }
        }
    }

    public static void processReadmeFile(File repository,
    MaintenanceHistory history, String locale) {
        boolean existsReadme = false;
        StringBuilder readMePath = new StringBuilder(repository
        .getAbsolutePath());
        // Tries README_FILE_NAME_<language>.txt first, then README_FILE_NAME.txt; language "de"
        // looks for the _de.txt file.
        readMePath.append(File.separator).append(MaintenanceConstants.README_FILE_NAME).append("_")
        .append(locale).append(".txt");
        File readMeFile = new File(readMePath.toString());
        if (!readMeFile.exists()) {
            readMePath = new StringBuilder(repository.getAbsolutePath());
            readMePath.append(File.separator).append(MaintenanceConstants.README_FILE_NAME)
            .append(".txt");
            readMeFile = new File(readMePath.toString());
            if (!readMeFile.exists()) {
                existsReadme = false;
            } else {
                existsReadme = true;
            }
        } else {
            existsReadme = true;
        }

        // readMePath holds whichever candidate was found; if neither exists, the record's readme
        // path stays null.
        if (existsReadme) {
            history.setReadMeFilePath(readMePath.toString());
        }
    }
    
    private static void processOperationLogFile(File repository, MaintenanceHistory history) throws IOException {
        String operationLogPath = repository.getAbsolutePath() + File.separator
		+ MaintenanceConstants.UPDATE_LOG_FILE_NAME;		
        File operationFile = new File(operationLogPath);

        if (operationFile.exists()) {

            Properties operationLogFile = new Properties();

            FileInputStream in = new FileInputStream(operationFile);
            try {

            // Properties.load reads key=value lines, and any key absent from the log leaves that
            // field null.
            operationLogFile.load(in);                                
            
            history.setUser(operationLogFile.getProperty(MaintenanceConstants.USER_LOG_PROPERTY));

            history.setAction(operationLogFile.getProperty(MaintenanceConstants.ACTION_LOG_PROPERTY));
  
            history.setDate(operationLogFile.getProperty(MaintenanceConstants.DATE_LOG_PROPERTY));

            } finally {
                // Closed in finally so the stream is released even when load throws.
                in.close();
            }
            
        } else {
            
            // Without a log, user and date stay null and the action defaults to UPDATE_ACTION.
            history.setAction(MaintenanceConstants.UPDATE_ACTION);
        
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getReadMeFilePath() {
        return readMeFilePath;
    }

    public void setReadMeFilePath(String readMeFilePath) {
        this.readMeFilePath = readMeFilePath;
    }

    public int compareTo(Object o)
    {
        MaintenanceHistory mh=(MaintenanceHistory)o;

        // Plain String order, character by character: "1.10" sorts before "1.9" here, unlike the
        // numeric comparator in Tools. A null version on either side throws NullPointerException,
        // and a non-MaintenanceHistory argument throws ClassCastException.
        return this.getVersion().compareTo(mh.getVersion());
    }
    
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
    
}

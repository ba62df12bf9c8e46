package com.obbelio.map.publisher.server;

import com.obbelio.map.om.ServerContext;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.parser.wor.WORParser;
import com.obbelio.map.security.Profile;
import com.obbelio.servlets.Command;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic class to hold common functions for server side update tasks
 *
 */
public abstract class AbstractUpdateCommand implements Command {

    private static Log log = LogFactory.getLog(AbstractUpdateCommand.class);

    // holds a reference to the user profile
    protected Profile profile = null;
    // holds the preferred locale specified by the client
    protected Locale preferredLocale = null;
    // holds the command properties
    protected Properties properties = null;
    // holds a reference to the update task log
    protected PrintWriter pwLog = null;
    // holds the final workspace key
    protected String finalWorkspaceKey = null;
    // holds the extracted workspace length
    protected long worDirLength = 0L;
    // holds the extracted and parsed wor
    protected Workspace workspace = null;
    // The principal used to manage this command.
    protected Principal principal = null;

    public AbstractUpdateCommand() {
    }

    public void reset() {
    }

    public boolean isReadyToCallExecute() {
        if ((this.preferredLocale != null) && (this.properties != null)) {
            return true;
        } else {
            return false;
        }
    }

    public void execute() throws Exception {
        if (!isReadyToCallExecute()) {
            throw new RuntimeException("command.not.ready");
        }
    }

    /**
     * retuns the printwriter to used to write the workspace.log file
     * @return the printwriter to used to write the workspace.log file
     * @throws Exception If something fails
     */
    protected PrintWriter getLogWriter(boolean update) throws Exception {
        // return the printwriter if it already exists
        if (this.pwLog != null) {
            return this.pwLog;
        }

        // get the workspace key
        String workspaceKey = properties.getProperty("workspace.key");
        // get the workspace remote dir (current workspace home)
        File worDir = new File(properties.getProperty("remoteDir"));

        File dir;
        if (update) {
            // construct the definitive workspace home
            dir = new File(Tools.getString("workspacesHome"), StringUtil.decode(workspaceKey));
        } else {
            dir = null;
        }

        // create a file instance to point to the location of the log file
        File file = new File(update ? dir : worDir, "workspace.log");

        // open a print writer for the log file
        this.pwLog = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file.toString(), file.exists()), "utf-8"));

        // return the created print writer
        return this.pwLog;
    }

    protected void parseWorkspace() throws Exception {
        String tempDir = properties.getProperty("remoteDir");
        String workspaceTempFileName = properties.getProperty("fileName");

        // get temporary WOR file and dir
        File worFile = new File(tempDir, workspaceTempFileName);
        File worDir = new File(tempDir);

        // workspace name is the file name without its extension
        String workspaceName = workspaceTempFileName.substring(0, workspaceTempFileName.length() - 4);

        // create an empty workspace to hold the extracted workspace
        this.workspace = ServerWorkspaceFactory.create();

        // create the wor parser
        WORParser parser = new WORParser(new ServerContext(worDir), this.workspace);

        // file created in the client to ensure the transference completion.
        File buzyTranferFile = new File(worDir, "buzyTranferFile");

        // loop until wor file is created and buzyTranferFile does not exist,
        // sleeping 250ms at a time for at most around 2sec
        long time = System.currentTimeMillis();
        while ((worFile.exists() == false || buzyTranferFile.exists()) && (System.currentTimeMillis() - time < 2000)) {
            Thread.sleep(250);
        }
        
        saveInitialWor(worDir,worFile);
        
        WorkspaceUtils.removeWorkspacePaths(worFile, parser.getCharset(worFile));
        // perform the parsing operation
        parser.parse(worFile);

        // set the candidate key and title
        workspace.setProperty("candidate.key", workspaceName);
        workspace.setTitle(workspaceName);

        setWorDirLength(worDir);
    }

    public void setWorDirLength(File worDir) {
        File[] files = worDir.listFiles();
        for (int f = 0; f < files.length; f++) {
            this.worDirLength = files[f].length() + this.worDirLength;
        }
    }

    public long getWorDirLength() {
        return this.worDirLength;
    }

    /**
     * return the client select preferred locale
     *
     * @return the client select preferred locale
     */
    public Locale getPreferredLocale() {
        return preferredLocale;
    }

    /**
     * sets the client select preferred locale
     *
     * @param preferredLocale client select preferred locale
     */
    public void setPreferredLocale(Locale preferredLocale) {
        this.preferredLocale = preferredLocale;
    }

    /**
     * return the configuration properties used to config the command (set by a setter)
     *
     * @return the configuration properties used to config the command
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * set the configuration properties used to config the command
     *
     * @param properties the configuration properties used to config the command
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * returns the Profile associated with this command
     *
     * @return The Profile
     */
    public Profile getProfile() {
        return this.profile;
    }

    /**
     * Sets the profile associated to this command
     *
     * @param profile The user profile
     */
    public void setProfile(Profile profile) {
        this.profile = profile;
    }


    /**
     * Creates a lightly modified version of proposedKey that can be used as
     * a workspace key: it is converted to ASCII and its blank spaces are
     * replaced by underscores.
     *
     * @param proposedKey A string that may not be strictly ASCII
     * @return The string that can be used as a workspace key
     */
    protected String buildKey(String proposedKey) {
        // Convert the proposed key to ASCII and replace the blank spaces.
        proposedKey = convertToASCII(proposedKey).replace(' ', '_');

        return proposedKey;
    }

    /**
     * Converts the input String instance to an ASCII equivalent. Characters
     * that cannot be encoded are replaced by underscores.
     *
     * @param aString The string to be converted to ASCII
     * @return The ASCII equivalent of aString
     */
    protected String convertToASCII(String aString) {
        String retString = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, "ASCII"));
            pw.print(aString);
            pw.close();
            baos.close();
            retString = baos.toString("ASCII").replace("?".charAt(0), "_".charAt(0));
        } catch (Exception e) {
            log.error("", e);
        }

        return retString;
    }

    protected void finalize() throws Throwable {
        try {
            if (this.pwLog != null) {
                this.pwLog.flush();
                this.pwLog.close();
            }
        } catch (Throwable t) {
            // ignore.
        }

    }

    public String getFinalWorkspaceKey() {
        return finalWorkspaceKey;
    }

    protected void setFinalWorkspaceKey(String finalWorkspaceKey) {
        this.finalWorkspaceKey = finalWorkspaceKey;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }
    
    /*
     Method to make a copy of the wor file of the current update process
     */
     public void saveInitialWor(File dir,File file){
        if(!dir.exists()){
            dir.mkdir();
        }
        File f = new File(dir.getPath(),"initialWor");
        try{
        if(!f.exists())
            f.createNewFile();          
         FileUtil.copyFile(file, f);
        } catch (IOException ex) {
            log.error("Cannont copy initialWor",ex);
        }                
     }
}

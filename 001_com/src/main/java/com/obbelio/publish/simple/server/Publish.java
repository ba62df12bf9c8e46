package com.obbelio.publish.simple.server;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.ShapeTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.parser.wor.WORParser;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.publish.simple.server.verify.VerifyUtils;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.NotOwnerException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Publishes a project into PNS (API) simple installation.
 *
 */
public class Publish
{
    private static final Log log = LogFactory.getLog(Publish.class);

    /** Error messages */
    private List errors = new ArrayList();

    /** Warning messages */
    private List warnings = new ArrayList();

    /** This is the locale of the administrator */
    private Locale locale;

    /** Directory with the project to publish. The project folder contains
     * the workspace file and data files */
    private String remoteDir;

    /**  Key for published project */
    private String workspaceKey;


    /**
     * Validates and move the project to the server in its proper location.
     *
     * @throws Exception
     */
    public void publish() throws Exception
    {
        File worDir = new File(remoteDir);

        log.debug("remote dir: " + worDir);

        try
        {
            Principal principal = new PrincipalImpl("admin");

            // wait until the transfer is done, at most 2 seconds
            File buzyTranferFile = new File(worDir, "buzyTranferFile");
            long time = System.currentTimeMillis();
            while ((WorkspaceUtils.getWorFiles(worDir).length == 0 || buzyTranferFile.exists()) && ((System.currentTimeMillis() - time) < 2000))
            {
                Thread.sleep(250);
            }

            File worFile = WorkspaceUtils.getWorFiles(worDir)[0];

            // create dummy workspace to hold the application data
            Workspace workspace = ServerWorkspaceFactory.create();
            workspace.setPath(worDir.toString());

            // Parse project
            WORParser parser = new WORParser(workspace.getContext(), workspace);

            // remove absolute paths
            WorkspaceUtils.removeWorkspacePaths(worFile, parser.getCharset(worFile));

            parser.parse(worFile);

            // check and remove absolute TAB paths
            verifyTABInsidePaths(workspace);


            MapWrapper mapWrapper = new MapWrapper(workspace);
            try
            {
                //Get all warnings and errors
                errors = VerifyUtils.verifyErrors(workspace, mapWrapper, locale);
                warnings = VerifyUtils.verifyWarnings(workspace, mapWrapper, locale);

                // only if there are no errors, proceed with the application of the project
                if (errors.size() > 0)
                {
                    mapWrapper = null;
                    System.gc();
                    return;
                }

                // move the project to the workspaces home and get the workspace key.
                // the workspace name is literal. It does not depend on the name of the folder eventually handed by the user when publishing.
                String baseKey = worFile.getName().substring(0, worFile.getName().length()-4);

                // in case of duplicates
                workspaceKey = StringUtil.encode(baseKey);
                int i = 0;
                while (ServerWorkspaceFactory.exist(workspaceKey))
                {
                    workspaceKey = StringUtil.encode(baseKey + i);
                    i++;
                }
                workspace.setKey(workspaceKey);

                File newWorDir = new File(new File(Tools.getString("workspacesHome")), StringUtil.decode(workspaceKey.trim()));
                newWorDir.mkdir();
                try
                {
                    copyFiles(worDir, newWorDir);
                    FileUtil.deleteDirectory(worDir.getCanonicalPath());

                    // add workspace title
                    workspace = ServerWorkspaceFactory.get(workspaceKey);
                    workspace.setTitle(baseKey);

                    //set signature renderer
                    workspace.setProperty("mapEventListeners", "com.obbelio.map.graphics.SignatureRenderListener");
                    workspace.saveProperties();

                    // set ACL
                    Acl acl = AclFactory.create(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspaceKey), principal);
                    AclEntry entryNew = new AclEntryImpl();
                    entryNew.setPrincipal(principal);
                    entryNew.addPermission(Permissions.VIEW);
                    acl.addEntry(principal, entryNew);

                    // add view permission to the EMBED MAP user
                    addViewPermissionToEmbedUser(acl, principal);

                    // modify the last modified date of the .WOR file
                    WorkspaceUtils.getWorFiles(new File(workspace.getPath()))[0].setLastModified(System.currentTimeMillis());

                    ServerWorkspaceFactory.freeWorkspaceOfMemory(workspaceKey);
                }
                catch (Exception e)
                {
                         FileUtil.deleteDirectory(newWorDir.toString());
                         throw e;
                }

            }
            catch (Throwable e)
            {
                throw e;
            }

        }
        catch (Exception e)
        {
             throw e;
        }
        finally
        {
            FileUtil.deleteDirectory(worDir.toString());
        }
    }


    /**
     * Adds view permission to the EMBED user on the published project
     *
     * @param acl Acl
     * @param principal Principal
     * @throws NotOwnerException
     */
    private void addViewPermissionToEmbedUser(Acl acl, Principal principal) throws NotOwnerException
    {
        AclEntry aclEntry = new AclEntryImpl();
        aclEntry.setPrincipal(PrincipalImpl.EMBED_MAP_ANONYMOUS_USER);
        aclEntry.addPermission(Permissions.VIEW);
        boolean added = acl.addEntry(principal, aclEntry);
        log.info("Added view permission to  embedded user: " + added);
    }


    /**
     * Copies the content of sourceFolder to destinationFolder
     *
     * @param sourceFolder File
     * @param destinationFolder File
     */
    private void copyFiles(File sourceFolder, File destinationFolder) throws IOException
    {
        if (!destinationFolder.exists())
            destinationFolder.mkdir();

        File[] files = sourceFolder.listFiles();

        for (File file : files)
        {
            if (file.isFile())
            {
                if (!file.renameTo(new File(destinationFolder, file.getName())))
                {
                    log.debug("unable to rename file " + file);
                    // fall back to copy and delete
                    FileUtil.copyFile(file, new File(destinationFolder, file.getName()));
                    file.delete();
                }
            }
            else
            {
                copyFiles(file, new File(destinationFolder, file.getName()));
            }
        }

    }


    /**
     * Goes through the TAB files included in this project removing the
     * absolute paths contained in the descriptor file.
     *
     * @param workspace Workspace
     * @throws Exception
     */
    private void verifyTABInsidePaths(Workspace workspace) throws Exception
    {
        Table[] tables = workspace.getTables();
        for (int i=0; i<tables.length; i++)
        {
            if (tables[i] instanceof PersistentTable)
            {
                PersistentTable table = (PersistentTable)tables[i];

                try
                {
                    if (table instanceof RasterTable || table instanceof ShapeTable)
                        WorkspaceUtils.removeTablePaths(table.getFile());
                }
                catch(Exception e)
                {
                    log.error("", e);
                }
            }
        }
    }


    /**
     * Gets error messages
     *
     * @return List
     */
    public List getErrors()
    {
        return errors;
    }


    /**
     * Sets error messages.
     *
     * @param errors List
     */
    public void setErrors(List errors)
    {
        this.errors = errors;
    }


    /**
     * Gets warning messages.
     *
     * @return List
     */
    public List getWarnings()
    {
        return warnings;
    }


    /**
     * Sets warning messages.
     *
     * @param warnings List
     */
    public void setWarnings(List warnings)
    {
        this.warnings = warnings;
    }


    /**
     * Gets the project folder to publish.
     *
     * @return String
     */
    public String getRemoteDir()
    {
        return remoteDir;
    }

    /**
     * Sets the project folder to publish.
     *
     * @param remoteDir String
     */
    public void setRemoteDir(String remoteDir)
    {
        this.remoteDir = remoteDir;
    }


    /**
     * Gets the locale.
     *
     * @return Locale
     */
    public Locale getLocale()
    {
        return locale;
    }


    /**
     * Sets the locale.
     *
     * @param locale Locale
     */
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }


    /**
     * Gets the published project key.
     *
     * @return String
     */
    public String getWorkspaceKey()
    {
        return workspaceKey;
    }


    /**
     * Sets the published project key.
     *
     * @param workspaceKey String
     */
    public void setWorkspaceKey(String workspaceKey)
    {
        this.workspaceKey = workspaceKey;
    }
}

package com.obbelio.map.om;

import java.io.File;

/**
 * Control specific DB access (CRUD)
 * 
 */

public interface WorkspaceDBAspect extends Cloneable
{

    String getDescription();

    String getKey();

    /**
     * Represente un workspace relativement au workspace home
     */
    public String getPath();

    public void setPath(String path);

    /**
     * Set the property
     */
    public void setProperty(String name, String value);

    /**
     * Remove the property
     */
    public void removeProperty(String name);

    /**
     * Get a property base in a dot notation
     */
    public String getProperty(String name);

    /**
     * Overload returning defaultValue in place of the one-argument result.
     */
    public String getProperty(String name, String defaultValue);

    public WorkspaceProperties getProperties();

    public void saveProperties();

    public String getTitle();

    public void setDescription(String description);

    public void setKey(String key);

    public void setTitle(String title);

    public String toString();

    /**
     * @return the screenResolution
     */
    public int getScreenResolution();

    /**
     * @param screenResolution the screenResolution to set
     */
    public void setScreenResolution(int screenResolution);

    /**
     * Object.clone is protected; declaring it here makes implementations expose it as public.
     */
    public Object clone() throws CloneNotSupportedException;

    /**
     * Setter and getter pair for the context held by this workspace.
     */
    public Context getContext();

    /**
     * @param context the context to set
     */
    public void setContext(Context context);
    
    public Workspace getWorkspace();
    
    public void setWorkspace(Workspace workspace);
    
    /**
     * Archive file associated with this workspace.
     */
    public File getZipFile();
    
    /**
     * Metadata kept with the workspace, paired with setMetadata.
     */
    public TABMetadata getMetadata();
    public void setMetadata(TABMetadata metadata);

}

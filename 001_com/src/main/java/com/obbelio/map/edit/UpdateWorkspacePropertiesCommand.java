/*
 * Applies submitted key/value pairs to a workspace's properties. Only hashtable keys beginning
 * with "workspaceProperties." count: the rest of the key names an existing property to change or
 * remove, while the pair newWorkspacePropertyKey/newWorkspacePropertyValue adds a new one. Each
 * change is recorded as an <Info> fragment in addedKeys or removedKeys, and the properties are
 * saved once at the end if anything changed. setHashtable and setWorkspace must be called before
 * execute.
 */
package com.obbelio.map.edit;

import com.obbelio.map.log.Constants;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class UpdateWorkspacePropertiesCommand
    implements Command, Constants
{
    private Hashtable map = null;
    private Workspace workspace;
    private boolean isWorkspaceUpdated = false;
    /**
     * Fragments accumulate across executions, since reset leaves them as they are.
     */
    private String addedKeys = "";
    private String removedKeys = "";

    public UpdateWorkspacePropertiesCommand()
    {
    }

    public boolean isReadyToCallExecute()
    {
        return true;
    }

    public void reset()
    {
    }

    public void execute()
        throws Exception
    {
        Vector vector = new Vector();
        boolean changed = false;
        Enumeration en = map.keys();
        while (en.hasMoreElements())
        {
            vector.addElement((String) en.nextElement());
        }
        String[] keys = new String[vector.size()];
        vector.copyInto(keys);
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i].startsWith("workspaceProperties."))
            {
                // A key of just "workspaceProperties." has no token after the prefix; it removes
                // the property with the empty name and saves at once.
                StringTokenizer st = new StringTokenizer(keys[i], ".");
                st.nextToken();
                if (! st.hasMoreTokens())
                {
                    workspace.removeProperty("");
                    workspace.saveProperties();
                    isWorkspaceUpdated = true;
                }
                else
                {
                    // The property name is everything after the first dot, so
                    // "workspaceProperties.map.scale" gives "map.scale".
                    String worKey = keys[i].substring(keys[i].indexOf(".") +
                        1);
                    // A property is added only when both the new key and the new value are
                    // non-empty. The key is trimmed before it is set, the value is not, and the
                    // logged key is the untrimmed one.
                    if (worKey.equals("newWorkspacePropertyKey") &&
                        !((String) map.get(keys[i])).equals("") &&
                        !((String) map.get("workspaceProperties.newWorkspacePropertyValue")).
                        equals("")
                        )
                    {
                        workspace.setProperty(( (String) map.get(keys[i])).trim(),
                                              (String) map.get(
                            "workspaceProperties.newWorkspacePropertyValue"));
                        addedKeys += "<Info>" + "ADDED KEY " +
                            (String) map.get(keys[i]) + "=" +
                            (String) map.get(
                            "workspaceProperties.newWorkspacePropertyValue") +
                            "</Info>";
                        changed = true;
                    }
                    else if ((workspace.getProperty(worKey) != null) &&
                             ( !workspace.getProperty(worKey).equals( (
                        String) map.get(keys[i]))))
                    {
                        // an empty submitted value removes the property
                        if ( ( (String) map.get(keys[i])).equals(""))
                        {
                            workspace.
                                removeProperty(worKey);
                            removedKeys += "<Info>" + "REMOVED KEY " +
                                worKey + "</Info>";
                            changed = true;
                        }
                        else
                        {
                            // A non-empty value that differs from the stored one replaces it. This
                            // branch never creates a property that is not already set, and an
                            // equal value causes no change.
                            workspace.setProperty(worKey, (String) map.get(keys[i]));
                            addedKeys += "<Info>" + "ADDED KEY " +
                                worKey + "=" + (String) map.get(keys[i]) +
                                "</Info>";
                            changed = true;
                        }
                    }
                }
            }
        }
        // Saving once here, and only after a change, keeps an unchanged form from rewriting the
        // properties.
        if (changed)
        {
            workspace.saveProperties();
            isWorkspaceUpdated = true;
        }
    }

    public void setHashtable(Hashtable hashtable)
    {
        this.map = hashtable;
    }

    public void setWorkspace(Workspace workspace)
    {
        this.workspace = workspace;
    }

    public boolean isWorkspaceUpdated()
    {
        return isWorkspaceUpdated;
    }

    public String getAddedKeys()
    {
        return addedKeys;
    }

    public String getRemovedKeys()
    {
        return removedKeys;
    }
}

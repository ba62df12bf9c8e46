package com.obbelio.map.server.admin;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command which uses an Workspace list filter to filter the workspaces.
 * @see WorkspaceListFilter
 */
public class WorkspaceListCommand implements Command
{
	private final static Log log = LogFactory.getLog(WorkspaceListCommand.class);
	

	/** The principal name for this command. Not used. */
	private String principalName = null;

	private String lang = null;

	/** Vector containing the Workspaces returned by this command */
	private Vector workspacesVector = null;

	private List workspaceListFilters = new ArrayList();

	/**
	 * Resets the state of this command.
	 */
	public void reset()
	{
		this.principalName = null;
		this.lang = null;
		this.workspacesVector = null;
	}

	public boolean isReadyToCallExecute()
	{
		return true;
	}

	/**
	 * Executes this command just before returning the results to the servlet. Sets the
	 * workspacesVector instance variable with the filtered workspaces sorted by title.
	 * Errors are logged and not propagated.
	 * 
	 * @throws Exception declared by the Command interface.
	 */
	public void execute() throws Exception
	{
		try
		{
			log.debug( "Building workspaces list" );
			

			for ( int k=0; k<workspaceListFilters.size(); k++ )
			{
				log.debug( "filter[" + k + "]=" + workspaceListFilters.get(k) );
			}

			// Select the workspaces which match all filters.
			workspacesVector = new Vector();

			String[] keys = ServerWorkspaceFactory.get();
			for ( int i=0; i < keys.length; i++ )
			{
				Workspace w = ServerWorkspaceFactory.get(keys[i]);
				// This workspace has not been destroyed in the meantime
				if ( w != null )
				{
					boolean rejected = false;
					for ( int k=0; k<workspaceListFilters.size() && rejected==false; k++ )
					{
						WorkspaceListFilter filter = (WorkspaceListFilter)workspaceListFilters.get(k);
						if ( !filter.accept(w) ) rejected = true;
					}

					if ( rejected==false )
					{
						workspacesVector.addElement(w);
					}
				}
			}

			{// Sort the selected workspaces
				Workspace[] workspaces = null;

				{// Get selected workspaces.
					workspaces = new Workspace[workspacesVector.size()];
					workspacesVector.copyInto( workspaces );
				}

				{//force loading of the workspace properties before sorting
					for (int i = 0; i < workspaces.length; i++)
					{
						Workspace workspace = workspaces[i];
						try
						{
							workspace.getProperties();
						}
						catch(Exception ex)
						{
							throw new RuntimeException("workspaceKey=" + workspace.getKey(), ex);
						}
					}
				}

				final Collator collator = Collator.getInstance();

				Arrays.sort(workspaces, new Comparator()
				{

					public int compare(Object o1, Object o2)
					{
						String title1 = null;
						Workspace workspace1 = (Workspace)o1;
						try { title1 = workspace1.getTitle(); }catch(Exception ex){throw new RuntimeException("workspaceKey=" + workspace1.getKey(), ex);}
						String title2 = null;
						Workspace workspace2 = (Workspace)o2;
						try { title2 = workspace2.getTitle(); }catch(Exception ex){throw new RuntimeException("workspaceKey=" + workspace2.getKey(), ex);}

						return collator.compare(title1, title2);
					}



					public boolean equals(Object obj)
					{
						return false;
					}
				});

				workspacesVector.setSize(0);
				for ( int j=0; j < workspaces.length; j++ )
				{
					workspacesVector.addElement(workspaces[j]);
				}
			}
		}
		catch ( Throwable e)
		{
			log.warn("", e);
		}
	}

	/**
	 * Adds a Workspace filter to the list this command will use to filter the workspaces in the
	 * repository.
	 * @param filter the Workspace filter to execute on the workspaces in the server.
	 * @throws Exception declared for callers of this command.
	 */
	public void addFilter( WorkspaceListFilter filter ) throws Exception
	{
		workspaceListFilters.add(filter);
	}

	/**
	 * Returns container holding the filtered workspace|s|.
	 * @return a Vector with the filtered workspaces after execute,
	 * otherwise null.
	 */
	public Vector getWorkspaces()
	{
		return this.workspacesVector;
	}
}

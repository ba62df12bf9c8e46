/*
 * Filters workspaces by their attachments. A negative filter value keeps only workspaces with no
 * attachments; any other value keeps workspaces that have an attachment whose name contains that
 * value, ignoring case.
 */
package com.obbelio.map.server.admin;

import com.obbelio.map.edit.attachments.Attachment;
import com.obbelio.map.edit.attachments.ViewAttachmentsCommand;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;

import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspaceListFilterByAttachment extends WorkspaceListFilterImpl
{
	private static final Log log = LogFactory.getLog(WorkspaceListFilterByAttachment.class);

	public WorkspaceListFilterByAttachment(String property, String value, Locale locale)
	{
		super(property, value, locale);
	}

	public boolean accept(Workspace workspace)
	{
		String workspaceKey = workspace.getKey();

		boolean accepted = false;
		boolean withAttachment = true;

		try
		{
			// Lowered so it can be matched against the lowercased attachment names below.
			value = value.toLowerCase();
			if(value.equals("non") || value.equals("no")
				|| value.equals("faux") || value.equals("false") ) withAttachment = false;
			ViewAttachmentsCommand vac = new ViewAttachmentsCommand();
			List workspaceList = vac.getWorkspacesWithAttachments();
			String key = StringUtil.decode(workspace.getKey());
			// The key is decoded before looking it up in the list. The block runs only when the
			// workspace's presence in the list agrees with the wanted mode, so value "no" with a
			// workspace missing from the list is accepted.
			if(workspaceList.contains(key) == withAttachment)
			{
				if(!withAttachment) accepted = true;
				vac.setWorkspaceKey(workspaceKey);
				Attachment[] attachs = vac.getAttachments();

				for(int i=0; i < attachs.length; i++)
				{
					Attachment attachment = attachs[i];

					String attName = attachment.getName().toLowerCase();

					// This is a substring match, so the value "plan" accepts an attachment named
					// "Site-Plan.pdf".
					if ( attName.indexOf(value) != -1 )
					{
						accepted = true;
					}
				}
			}
		}
		catch(Exception ex)
		{
			// After a failure, the method returns whatever accepted held at that point.
			log.error("",ex);
		}

		return accepted;
	}
	
}

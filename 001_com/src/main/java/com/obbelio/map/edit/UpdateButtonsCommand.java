/*
 * Rebuilds the workspace's "list.button" property from the buttons checked in an HTTP request. The
 * string Tools returns for "all.button" lists buttons in groups in braces, with names separated by
 * commas. getChooseButton picks the request parameter names found in it, getGroupeButton narrows
 * one group to those names, and execute joins the non-empty groups and saves them. setRequest must
 * be called before execute.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.util.Tools;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class UpdateButtonsCommand
    extends AbstractWorkspaceEditorCommand
{
    private HttpServletRequest req;

    /**
     * Matching uses indexOf, so a parameter name counts when it appears anywhere inside the whole
     * button string. The result keeps a trailing comma, for example "zoom,info,".
     */
    private String getChooseButton()
    {
        String allButton = "";
        allButton = Tools.getString("all.button");
        Enumeration en = req.getParameterNames();
        StringBuffer sb = new StringBuffer();
        String tmp = "";
        while (en.hasMoreElements())
        {
            tmp = (String) en.nextElement();
            if (allButton.indexOf(tmp) != -1)
            {
               sb.append(tmp).append(",");
            }
        }
        return sb.toString();
    }
    /**
     * Returns the names of one comma-separated group that occur in chooseButton, joined by commas
     * without a trailing one, or an empty string when none match.
     */
    private String getGroupeButton(String groupe, String chooseButton)
    {
        StringTokenizer st = new StringTokenizer(groupe, ",");
        StringBuffer list = new StringBuffer();
        String tmp = "";
        while (st.hasMoreTokens())
        {
            tmp = st.nextToken();
            if (chooseButton.indexOf(tmp) != -1)
            {               
                list.append(tmp).append(",");
            }
        }
        tmp = list.toString();
        if(tmp.length() != 0)
        {
            // eliminer la virgule fianale 
            tmp = tmp.substring(0, tmp.length() - 1);
        }
        return tmp;
    }
    public void execute()
        throws Exception
    {
        if(isReadyToCallExecute() == false)
        {
            throw new RuntimeException("command.not.ready");
        }
        StringBuffer sb = new StringBuffer();
        String chooseButton = getChooseButton();
        String allButton = Tools.getString("all.button");
        // Splitting on both braces yields one token per group. For example, {zoom,pan}{info} with
        // zoom and info checked gives "{zoom}{info}"; a group with nothing checked is dropped
        // entirely.
        StringTokenizer stAllButton = new StringTokenizer(allButton, "{}");
        String tmp = "";
        while(stAllButton.hasMoreTokens())
        {
           tmp = getGroupeButton(stAllButton.nextToken(), chooseButton);
           if(tmp != null && tmp.length() != 0)
           {
                sb.append("{");
                sb.append(tmp).append("}");
           }
        }
        try
        {
            workspace =
                ServerWorkspaceFactory.get(workspaceKey);
            workspace.setProperty("list.button", sb.toString());
            workspace.saveProperties();
        }
        catch(Exception e)
        {
            throw new RemoteException("", e);
        }    
    }
    
    public boolean isReadyToCallExecute()
    {
        return workspaceKey != null;
    }

    public void setRequest(HttpServletRequest req)
    {
        this.req = req;
    }

}

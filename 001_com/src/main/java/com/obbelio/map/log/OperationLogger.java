package com.obbelio.map.log;

import java.security.Principal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This class is used to log information in the operations.log file
 */
public class OperationLogger implements Constants
{

    private static OperationLogger operationLogger = new OperationLogger();

    // -------------------------------------------------------------------------
    // Attributes
    // -------------------------------------------------------------------------
    private Logger log4jLogger;

    public OperationLogger()
    {
        this.log4jLogger = Logger.getLogger("operations");
        this.log4jLogger.setAdditivity(false);
    }

    /** @return the application wide OperationLogger */
    static public OperationLogger getLogger()
    {
        return operationLogger;
    }

    /**
     * This method is used to log an event that occured. Information is taken from the
       HttpServletRequest
     */
    public void log(String desc, String project, String info, String successfully, HttpServletRequest pRequest)
    {
        this.log(desc, project, info, "none", successfully, pRequest);
    }

    /**
     * This method is used to log an event that occured. Information is taken from the 
       HttpServletRequest
     */
    public void log(String desc, String project, String info, String error, String successfully, HttpServletRequest pRequest)
    {
        Principal caller = null;
        if (pRequest.getSession().getAttribute("user.principal") != null)
        {
            caller = (Principal) pRequest.getSession().getAttribute("user.principal");
        }
        this.log(desc, caller, project, info, error, successfully, pRequest.getRemoteAddr(), pRequest.getHeader("HOST"), pRequest.getHeader("REFERER"));
    }

    /**
     * This method is used to log an event that occured
     */
    public void log(String desc, Principal caller, String project, String info, String successfully, String remoteAdd, String hostName, String referer)
    {
        this.log(desc, caller, project, info, "none", successfully, remoteAdd, hostName, referer);
    }

    /**
     * This method is used to log an event that occured; the Error tag is
     * only written when error is not "none"
     */
    public void log(String desc, Principal caller, String project, String info, String error, String successfully, String remoteAdd, String hostName, String referer)
    {
        desc = escape(desc);
        project = escape(project);
        info = escape(info);
        error = escape(error);
        successfully = escape(successfully);
        remoteAdd = escape(remoteAdd);
        hostName = escape(hostName);
        referer = escape(referer);
        String message = "<Desc>" + desc + "</Desc>" + "<Caller>" + (caller == null ? null : caller.getName()) + "</Caller>" + "<Project>" + project + "</Project>" + "<Info>" + info + "</Info>" +
            (error.equals("none") ? "" : "<Error>" + error + "</Error>") + "<Successfully>" + successfully + "</Successfully>" + "<RemoteAddress>" + remoteAdd + "</RemoteAddress>" +
            "<HostName>" + hostName + "</HostName>" + "<Referer>" + referer + "</Referer>";
        this.log4jLogger.info(message);
    }

    /**
     * This method is used to log an event that occured, including the target
     * principals and permissions
     */
    public void log(String desc, Principal caller, String project, String info, String error, String successfully, String remoteAdd, String remoteUser, String hostName, String referer,
        String[] principals, String[] permissions)
    {
        String doneActions = "";
        if (principals != null)
            for (int n = 0; n < principals.length; n++)
                doneActions += "<TargetPrincipal>" + escape(principals[n]) + "</TargetPrincipal>";

        if (permissions != null)
            for (int n = 0; n < permissions.length; n++)
                doneActions += "<Permission>" + escape(permissions[n]) + "</Permission>";

        String message = "<Desc>" + escape(desc) + "</Desc>" + "<Caller>" + escape(caller.getName()) + "</Caller>" + doneActions + "<Project>" + escape(project) + "</Project>" + "<Info>" +
            escape(info) + "</Info>" + (error == null || escape(error).equals("none") ? "" : "<Error>" + escape(error) + "</Error>") + "<Successfully>" + escape(successfully) +
            "</Successfully>" + "<RemoteAddress>" + escape(remoteAdd) + "</RemoteAddress>" + "<RemoteUser>" +
            escape(remoteUser) + "</RemoteUser>" + "<HostName>" + escape(hostName) + "</HostName>" + "<Referer>" + escape(referer) + "</Referer>";
        this.log4jLogger.info(message);
    }

    /**
     * This method is used to create a Map to pass information to the log method
     * @return Map
     */
    public static Map createMap()
    {
        return new LinkedHashMap();
    }

    /**
     * This method is used to log an event that occured given a request.
     * @param desc Event description.
     * @param caller Person responsible for the event.
     * @param successfully Outcome to take place when the event completes.
     * @param pRequest HTTP Servlet request associated with the event.
     * @param infos Map with key/value pairs to be logged.
     */
    public void log(String desc, Principal caller, String successfully, HttpServletRequest pRequest, Map infos)
    {
        LinkedHashMap map = new LinkedHashMap();
        String remoteAddr = pRequest.getRemoteAddr() + "";
        String remoteUser = pRequest.getRemoteUser() + "";
        String hostName = pRequest.getHeader("HOST") + "";
        String referer = pRequest.getHeader("REFERER") + "";

        map.put("Desc", escape(desc));
        map.put("Caller", escape(caller.getName()));
        map.put("Successfully", escape(successfully));
        map.put("RemoteAddress", escape(remoteAddr));
        map.put("RemoteUser", escape(remoteUser));
        map.put("HostName", escape(hostName));
        map.put("Referer", escape(referer));
        map.put("Info", this.createInfoString(infos));

        this.log(map, false);
    }

    /**
     * This method is used to log an event that occured
     * @param desc Event description.
     * @param caller Person responsible for the event.
     * @param successfully Outcome to take place when the event completes.
     * @param infos Map with key/value pairs to be logged.
     */
    public void log(String desc, Principal caller, String successfully, Map infos)
    {
        LinkedHashMap map = new LinkedHashMap();
        map.put("Desc", escape(desc));
        map.put("Caller", escape(caller.getName()));
        map.put("Successfully", escape(successfully));
        map.put("Info", this.createInfoString(infos));
        this.log(map, false);
    }

    private String createInfoString(Map infos)
    {
        StringBuffer sb = new StringBuffer(infos.size() * 10 * 2);
        for (Iterator it = infos.keySet().iterator(); it.hasNext();)
        {
            Object key = it.next();
            Object value = infos.get(key);
            if (value != null)
            {
                value = this.escape(value.toString());
            }
            sb.append('<');
            sb.append(this.escape(key.toString()));
            sb.append('>');
            sb.append(value);
            sb.append('<');
            sb.append('/');
            sb.append(this.escape(key.toString()));
            sb.append('>');
        }
        return sb.toString();
    }

    /**
     * This method is used to log an event that occured
     * @param infos Map with information to be logged in the log file.
     * @param escapeInfo whether to escape or not the information. Used for
     *                   adding XML information contained in the Info tag.
     */
    private void log(Map infos, boolean escapeInfo)
    {
        StringBuffer sb = new StringBuffer(infos.size() * 10 * 2);
        for (Iterator it = infos.keySet().iterator(); it.hasNext();)
        {
            Object key = it.next();
            Object value = infos.get(key);
            sb.append('<');
            sb.append(this.escape(key.toString()));
            sb.append('>');
            if (key.toString().equals("Info") && !escapeInfo)
            {
                sb.append(value.toString());
            }
            else
            {
                sb.append(this.escape(value.toString()));
            }
            sb.append('<');
            sb.append('/');
            sb.append(this.escape(key.toString()));
            sb.append('>');
        }
        this.log4jLogger.info(sb.toString());
    }

    /**
     * Replaces '&', '<' and '>' with '_' and trims whitespace; a missing value (a request without a Referer
     * header) stays null
     */
    private String escape(String string)
    {
        if (string == null) return null;
        String replaced = string.replace('&', '_').replace('<', '_').replace('>', '_');
        return replaced.trim();
    }
}

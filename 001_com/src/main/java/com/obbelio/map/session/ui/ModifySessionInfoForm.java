package com.obbelio.map.session.ui;

import com.obbelio.acl.AclFactory;
import com.obbelio.jsptags.GetCookieTag;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.map.session.SessionInfoType;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class ModifySessionInfoForm extends ActionForm {

    private static final Log log = LogFactory.getLog(ModifySessionInfoForm.class);

    private String name;
    private String description;
    private int sessionInfoId;

    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        try {
            String sessionId = request.getParameter("sessionId");

            SessionInfo sessionInfo = SessionInfoFactory.getSessionInfo(sessionId);

            Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsSessionInfoAcl", "sessionInfoId", sessionId);

            Principal caller = (Principal) request.getSession().getAttribute("user.principal");
            Cookie cookie = GetCookieTag.getCookie(request, "SessionInfoObbelio");
            String workspaceKey = request.getParameter("workspaceKey");

            boolean sessionOwner = true;
            if (sessionInfo != null && cookie != null && sessionInfo.getSessionInfoType().equals(SessionInfoType.LOCAL)) {
                String value = StringUtil.decode(cookie.getValue());
                if (!Pattern.compile("(?<!\\w)" + Pattern.quote(sessionInfo.getSessionInfoId() + "") + "(?!\\w)").matcher(value).find()) {
                    sessionOwner = false;
                }
            } else if (caller != null) {
                sessionOwner = acl.isOwner(caller);
            } else {
                sessionOwner = false;
            }
            //Check if user is still owner of session

            if (!sessionOwner) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("modifysession.error.noRights"));
            }
            //Check if map name in text input is empty 
            if (checkEmpty(request.getParameter("name"))) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("modifysession.error.noName"));
            }
            //Check for invalid chars in map name
            if (checkBadChar(request.getParameter("name"))) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("modifysession.error.invalidCharName"));
            }
            //Check for invalid chars in session description
            if (checkBadChar(request.getParameter("description"))) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("modifysession.error.invalidCharDesc"));
            }
            if (request.getParameter("description").length() > 255) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("modifysession.error.tooManyCharDesc"));
            }
            //Check if map name in session already exists
            if (checkDuplicateName(request.getParameter("name"), workspaceKey)
                    && !sessionInfo.getName().equalsIgnoreCase(request.getParameter("name"))) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("modifysession.error.duplicateName"));
            }

        } catch (Exception e) {
            log.error("", e);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.fail"));
        }
        return errors;
    }

    /**
     * Check for bad characters; if any are found, the name property is set to the input with them replaced by spaces
     * @param str Client input
     */
    private boolean checkBadChar(String str) {
        Pattern p = Pattern.compile("[<>/$&%]");
        Matcher m = p.matcher(str);
        boolean b = m.find();
        if (b) {
            setName(m.replaceAll(" "));
        }
        return b;
    }

    /**
     * Checks if string is empty
     * @param str Client input
     */
    private boolean checkEmpty(String str) {
        return "".equals(str.trim());
    }

    /**
     * This method checks if a session with the given name exists already, ignoring case.
     * @param name the name of the map to test
     * @param workspaceKey the workspace key
     * @return true if a session with that name exists in the workspace
     */
    private boolean checkDuplicateName(String name, String workspaceKey) {

        boolean b = false;
        SessionInfo[] sessionInfos;
        try {
            sessionInfos = SessionInfoFactory.getSessionInfos(StringUtil.decode(workspaceKey));
            for (int i = 0; i < sessionInfos.length; i++) {
                if (name.equalsIgnoreCase(sessionInfos[i].getName())) {
                    b = true;
                }
            }
        } catch (SQLException e) {
            log.error("", e);
        }
        return b;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSessionInfoId() {
        return sessionInfoId;
    }

    public void setSessionInfoId(int sessionInfoId) {
        this.sessionInfoId = sessionInfoId;
    }
}

package com.obbelio.map.tools.find.wizard;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.find.Constants;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Search UI interface with common properties.
 *
 */
public class SearchUI extends ActionForm implements Constants {

    private static final Log log = LogFactory.getLog(SearchUI.class);

    /**
     * Bean variable that holds the user's preferred locale used
     * for configuring the display of the UI.
     * represents the locale settings of the user configuring the instance
     * of SearchUI
     */
    protected Locale locale;

    /**
     * Flag to determine whether this type of search is currently active.
     */
    protected boolean active = false;


    /**
     * Name of search to use.
     */
    protected String type;


    protected String workspaceKey;

    protected String tabName;

    protected String buttonName;

    public SearchUI() {
    }

    public SearchUI(String type) {
        this.type = type;
    }

    /**
     * Represents the locale settings of the user configuring the
     * instance of SearchUI.
     *
     * @return The current locale settings of the user.
     */
    public Locale getLocale() {
        return locale;
    }

    /**
     * Represents the locale settings of the user configuring the
     * instance of SearchUI.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Whether this type of search is active.
     *
     * @return true if a search of this type is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Set the flag to indicate whether search of this type is active.
     * See isActive.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Returns the type of search element UI associated with this object
     * (e.g. the class name of the search element).
     */
    public String getType() {
        return type;
    }

    /**
     * Set the type of search which this object configures (e.g. the class name of the search element)
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getWorkspaceKey() {
        return workspaceKey;
    }

    public void setWorkspaceKey(String workspaceKey) {
        this.workspaceKey = workspaceKey;
    }

    public String getTabName() {
        //Get tab name stored in workspace properties
        if (tabName == null) {
            Workspace wor = null;
            try {
                wor = ServerWorkspaceFactory.get(this.workspaceKey);
            } catch (Exception e) {
                log.error(e);
                return getBundle().getString(this.getType());
            }
            tabName = wor.getProperty(this.getType() + ".tabName");

            if (tabName == null) {
                ResourceBundle rb = getBundle();
                tabName = rb.getString(this.getType());

                wor.setProperty(this.getType() + ".tabName", tabName);
                wor.saveProperties();
            }
        }
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public void save() {
        Workspace wor = null;
        try {
            wor = ServerWorkspaceFactory.get(this.workspaceKey);
        } catch (Exception e) {
            log.error("", e);
            throw new IllegalStateException("Workspace lookup failed for key " + this.workspaceKey, e);
        }

        wor.setProperty(this.getType() + ".tabName", tabName);
        wor.setProperty(this.getType() + ".button", buttonName);
        wor.setProperty(this.getType() + ".active", this.active + "");
        wor.saveProperties();
    }

    public String getButtonName() {
        if (buttonName == null) {
            Workspace wor = null;
            try {
                wor = ServerWorkspaceFactory.get(this.workspaceKey);
            } catch (Exception e) {
                log.error("", e);
                return getBundle().getString("button.search");
            }
            buttonName = wor.getProperty(this.getType() + ".button");

            if (buttonName == null) {
                ResourceBundle rb = getBundle();
                buttonName = rb.getString("button.search");

                wor.setProperty(this.getType() + ".button", buttonName);
                wor.saveProperties();
            }
        }
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    private ResourceBundle getBundle() {
        return this.getLocale() == null ? ResourceBundle.getBundle("com.obbelio.map.tools.find.LocalStrings") : ResourceBundle.getBundle("com.obbelio.map.tools.find.LocalStrings", this.getLocale());
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        return new ActionErrors();
    }
}

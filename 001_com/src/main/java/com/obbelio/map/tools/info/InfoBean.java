/*
 * Turns the info tool's settings stored in a Workspace into strings that a form or JSON view can
 * show. On/off flags become the CHECKED or UNCHECKED marker, while size, format, alignment and URL
 * mode are passed through with defaults. Both constructors fill the public fields once by calling
 * the getters in a fixed order, but each getter still reads the workspace afresh when called
 * later. The getters share two flags: getWindow sets isWindowShow, which gates the window getters,
 * and getSize sets isSizeCustomShow, which makes the height and width getters read custom values.
 */
package com.obbelio.map.tools.info;

import com.obbelio.map.om.Workspace;

import org.json.JSONPropertyIgnore;

public class InfoBean {

    private static final String ROOT = "com.obbelio.map.tools.info.client.InfoMapToolInfo";
    /**
     * Markers returned for on and off flags. They are not static because the three-argument
     * constructor replaces them before any getter runs.
     */
    private String CHECKED = "checked";
    private String UNCHECKED = " ";
    private static final String SIZE_SMALL = "small";
    private static final String SIZE_CUSTOM = "custom";
    /**
     * Default window dimensions in pixels for the small size; the _L pair is used for any other
     * size name.
     */
    private static final String SIZE_HEIGHT = "250";
    private static final String SIZE_WIDTH = "335";
    private static final String SIZE_HEIGHT_L = "385";
    private static final String SIZE_WIDTH_L = "500";
    private static final String FORMAT_TABLE = "table";
    private static final String ALIGN_LEFT = "left";
    private static final String URL_CLICK = "click";
    private Workspace workspace;
    public String hide;
    public String tooltip;
    public String window;
    /**
     * Set as a side effect of getWindow and read by the window getters. It starts false, so those
     * getters return their defaults if they run before getWindow.
     */
    public boolean isWindowShow = false;
    /**
     * Set to true by getSize when the stored size is exactly custom; nothing in this class sets it
     * back to false.
     */
    public boolean isSizeCustomShow = false;
    public String resizable;
    public String popup;
    public String size;
    public String size_height;
    public String size_width;
    public String format;
    public String fields;
    public String align;
    public String url;
    public String zoomto;
    public String editable;
    public String use;

    public InfoBean(Workspace workspace) {
        setBeanProperties(workspace);
    }

    /**
     * Lets a caller choose the strings that stand for on and off, for example true and false
     * instead of checked and a blank.
     */
    public InfoBean(Workspace workspace, String checkedValue, String uncheckedValue) {
        this.CHECKED = checkedValue;
        this.UNCHECKED = uncheckedValue;
        setBeanProperties(workspace);
    }

    private void setBeanProperties(Workspace workspace) {
        // The workspace must be set first because every getter reads from it. getWindow must run
        // before the window getters, and getSize before the size getters, because those getters
        // depend on the flags these calls set.
        this.workspace = workspace;
        hide = getHide();
        tooltip = getTooltip();
        window = getWindow();
        resizable = getResizable();
        popup = getPopup();
        size = getSize();
        size_height = getSize_height();
        size_width = getSize_width();
        format = getFormat();
        fields = getFields();
        align = getAlign();
        url = getUrl();
        zoomto = getZoomto();
        editable = getEditable();
        use = getUse();
    }

    /** Left out of the bean's JSON (InfoToolTag): the workspace refers back to itself. */
    @JSONPropertyIgnore
    public Workspace getWorkspace() {
        return this.workspace;
    }

    public final String getHide() {
        // Hiding is on when the property is absent, since the default passed is true; any stored
        // value other than true yields UNCHECKED.
        String temp = this.workspace.getProperty(ROOT + ".hide", "true");
        if (temp.equals("true")) {
            temp = this.CHECKED;
        } else {
            temp = this.UNCHECKED;
        }
        return temp;
    }

    public final String getTooltip() {
        String temp = this.workspace.getProperty(ROOT + ".tooltip", "false");
        if (temp.equals("true")) {
            temp = this.CHECKED;
        } else {
            temp = this.UNCHECKED;
        }
        return temp;
    }

    public final String getWindow() {
        String temp = this.workspace.getProperty(ROOT + ".window", "true");
        if (temp.equals("true")) {
            temp = this.CHECKED;
            isWindowShow = true;
        } else {
            temp = this.UNCHECKED;
            isWindowShow = false;
        }
        return temp;
    }

    /**
     * Without a window this reports CHECKED. With a window, only a stored false turns it off, so
     * an absent key or other text such as yes stays CHECKED; getFields and getZoomto follow the
     * same rule.
     */
    public final String getResizable() {
        String temp = this.CHECKED;
        if (isWindowShow) {
            temp = this.workspace.getProperty(ROOT + ".window.resizable", this.CHECKED);
            if (temp.equals("false")) {
                temp = this.UNCHECKED;
            } else {
                temp = this.CHECKED;
            }
        }
        return temp;
    }

    /**
     * Opposite polarity to getResizable: it is off unless the stored value is exactly true, and it
     * is off whenever no window is shown.
     */
    public final String getPopup() {
        String temp = this.UNCHECKED;
        if (isWindowShow) {
            temp = this.workspace.getProperty(ROOT + ".window.popup", this.UNCHECKED);
            if (temp.equals("true")) {
                temp = this.CHECKED;
            } else {
                temp = this.UNCHECKED;
            }
        }
        return temp;
    }

    public final String getSize() {
        String temp = SIZE_SMALL;
        if (isWindowShow) {
            // The size name is returned as stored, not turned into a marker. Only the exact,
            // case-sensitive value custom sets isSizeCustomShow.
            temp = this.workspace.getProperty(ROOT + ".window.size", SIZE_SMALL);
            if (temp.equals(SIZE_CUSTOM)) {
                isSizeCustomShow = true;
            }
        }
        return temp;
    }

    public final String getSize_height() {
        // Calls getSize again to pick the preset: small in any letter case gives 250, and any
        // other name gives 385. If the custom flag is set, the stored custom height wins and
        // defaults to 250. For example, size custom with a stored height of 400 gives 400, and
        // size large gives 385.
        String temp = getSize().equalsIgnoreCase(SIZE_SMALL) ? SIZE_HEIGHT : SIZE_HEIGHT_L;
        if (isSizeCustomShow) {
            temp = this.workspace.getProperty(ROOT + ".window.size.custom.height", SIZE_HEIGHT);
        }
        return temp;
    }

    public final String getSize_width() {
        // Same choice as the height, using widths 335 and 500 and a custom default of 335.
        String temp = getSize().equalsIgnoreCase(SIZE_SMALL) ? SIZE_WIDTH : SIZE_WIDTH_L;
        if (isSizeCustomShow) {
            temp = this.workspace.getProperty(ROOT + ".window.size.custom.width", SIZE_WIDTH);
        }
        return temp;
    }

    public final String getFormat() {
        String temp = FORMAT_TABLE;
        if (isWindowShow) {
            temp = this.workspace.getProperty(ROOT + ".window.format", FORMAT_TABLE);
        }
        return temp;
    }

    public final String getFields() {
        String temp = this.CHECKED;
        if (isWindowShow) {
            temp = this.workspace.getProperty(ROOT + ".window.fields", this.CHECKED);
            if (temp.equals("false")) {
                temp = this.UNCHECKED;
            } else {
                temp = this.CHECKED;
            }
        }
        return temp;
    }

    public final String getAlign() {
        String temp = ALIGN_LEFT;
        if (isWindowShow) {
            temp = this.workspace.getProperty(ROOT + ".window.align", ALIGN_LEFT);
        }
        return temp;
    }

    public final String getUrl() {
        String temp = URL_CLICK;
        if (isWindowShow) {
            temp = this.workspace.getProperty(ROOT + ".window.url", URL_CLICK);
        }
        return temp;
    }

    public final String getZoomto() {
        String temp = this.CHECKED;
        if (isWindowShow) {
            temp = this.workspace.getProperty(ROOT + ".window.zoomto", this.CHECKED);
            if (temp.equals("false")) {
                temp = this.UNCHECKED;
            } else {
                temp = this.CHECKED;
            }
        }
        return temp;
    }

    public final String getEditable() {
        String temp = this.UNCHECKED;
        if (isWindowShow) {
            temp = this.workspace.getProperty(ROOT + ".window.editable", this.UNCHECKED);
            if (temp.equals("true")) {
                temp = this.CHECKED;
            } else {
                temp = this.UNCHECKED;
            }
        }
        return temp;
    }

    public final String getUse() {
        String temp = this.UNCHECKED;
        // Unlike the other keys, this one carries a tool. prefix and is read whether or not the
        // window is shown; only true gives CHECKED.
        temp = this.workspace.getProperty("tool." + ROOT + ".use", this.UNCHECKED);
        if (temp.equals("true")) {
            temp = this.CHECKED;
        } else {
            temp = this.UNCHECKED;
        }
        return temp;
    }
}

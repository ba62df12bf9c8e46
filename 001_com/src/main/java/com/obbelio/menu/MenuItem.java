package com.obbelio.menu;

import java.util.Collections;
import java.util.List;

/**
 * One entry of the administration menu tree: a "link" to a page, or a "folder" with a page of its
 * own and child entries. The menu view reads the properties below.
 */
public class MenuItem {
    private String id;
    private String label;
    private String type;
    private String url;
    private List<MenuItem> children;

    public MenuItem(String id, String label, String type, String url) {
        this(id, label, type, url, Collections.<MenuItem>emptyList());
    }

    public MenuItem(String id, String label, String type, String url, List<MenuItem> children) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.url = url;
        this.children = children;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public List<MenuItem> getChildren() {
        return children;
    }
}

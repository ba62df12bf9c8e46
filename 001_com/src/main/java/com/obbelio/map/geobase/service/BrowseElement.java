package com.obbelio.map.geobase.service;

/**
 * One entry of a geobase folder: its path name and its type, "folder" or "datasource".
 */
public class BrowseElement implements java.io.Serializable {
    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

/*
 * A key and value pair as a JavaBean. The paired getters and setters, plus the default
 * constructor, let it be carried as a bean in the service calls.
 */
package com.obbelio.map.geobase.service;

/**
 * One metadata key and its value.
 */
public class MetadataElement implements java.io.Serializable {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

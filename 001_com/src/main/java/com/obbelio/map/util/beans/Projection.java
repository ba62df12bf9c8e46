package com.obbelio.map.util.beans;

/**
 * One projection of a .prj list: its display name, its code, its type (the first number) and its
 * MapBasic value (the numbers after the name).
 */
public class Projection {

    private String name;
    private String code;
    private String type;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

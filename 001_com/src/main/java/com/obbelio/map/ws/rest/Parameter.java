package com.obbelio.map.ws.rest;

import com.obbelio.requestHelpers.Required;

/**
 * One request parameter of a REST method, described by the accessor of its parameters interface:
 * the parameter's name, its type and whether it is required.
 */
public class Parameter {

    private String name;
    private Class<?> type;
    private boolean required;

    Parameter(java.lang.reflect.Method method) {
        name = method.getName();
        type = method.getReturnType();
        required = method.isAnnotationPresent(Required.class);
    }

    public String getName() {
        return name;
    }

    public Class<?> getType() {
        return type;
    }

    public boolean isRequired() {
        return required;
    }
}

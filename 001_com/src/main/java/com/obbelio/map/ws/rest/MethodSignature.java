/*
 * Describes one parameter-spec interface as Parameter entries, one for each public method that
 * reflection reports, inherited ones included. addFirst stores them in the reverse of getMethods'
 * order, and that order itself is unspecified.
 */
package com.obbelio.map.ws.rest;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

public class MethodSignature {

    private LinkedList<Parameter> parameters;

    MethodSignature(Class<?> params) {
        java.lang.reflect.Method[] methods = params.getMethods();
        parameters = new LinkedList<Parameter>();
        for (int i = 0; i < methods.length; i++) {
            parameters.addFirst(new Parameter(methods[i]));
        }
    }

    public Collection<Parameter> getParameters() {
        return Collections.unmodifiableCollection(parameters);
    }
}

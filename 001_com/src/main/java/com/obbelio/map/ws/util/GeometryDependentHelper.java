/*
 * Provides a shared singleton that sets a geometry type on an object by reflection, but only when
 * the object's class declares a setGeometryType method.
 */
package com.obbelio.map.ws.util;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class GeometryDependentHelper {
    private static Logger    log      = Logger.getLogger(GeometryDependentHelper.class);
    private static GeometryDependentHelper instance = new GeometryDependentHelper();

    private GeometryDependentHelper() {
    }

    public static GeometryDependentHelper instance() {
        return instance;
    }

    public void setGeometryType(Object object, int geometryType) {
        boolean set = false;
        // A geometryType of 0 skips the lookup. getDeclaredMethods sees only methods declared on
        // the object's own class, so an inherited setter is not found; a failed invocation is
        // logged and the next same-named method is tried.
        if (geometryType != 0) {
            // look up the setter by name, the server may not offer it
            Class clazz = object.getClass();
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                if (method.getName().equals("setGeometryType")) {
                    try {
                        method.invoke(object, geometryType);
                        set = true;
                        break;
                    } catch (Exception ex) {
                        log.error("Reflection error, geometryType will not be set. Execution continues normally.", ex);
                    }
                }
            }
            if (!set) {
                log.debug("The server does not offer the GeometryDependent interface, geometry type left undefined.");
            }
        }
    }
}

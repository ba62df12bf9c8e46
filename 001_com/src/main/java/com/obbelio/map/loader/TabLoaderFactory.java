/*
 * Turns a table description into its loader by reflection. Missing tables are rejected with
 * MissingTableException; otherwise the class named by the table is loaded through Table's class
 * loader and built with its Table-argument constructor.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.MissingTable;
import com.obbelio.map.om.Table;

import java.lang.reflect.Constructor;

/**
 * <p>Creates tab loaders based on table information</p>
 */
public final class TabLoaderFactory {

    private TabLoaderFactory() {
    }

    public static TabLoader createTabLoader(Table table) throws Exception {

        if (table instanceof MissingTable) {
            throw new MissingTableException("missing table : " + table.toString());
        }

        String loaderClassName = table.getDefaultTabLoaderName();

        Class loaderClass = Table.class.getClassLoader().loadClass(loaderClassName);

        Constructor constructor = loaderClass.getConstructor(new Class[]{Table.class});

        return (TabLoader) constructor.newInstance(new Object[]{table});

    }
}

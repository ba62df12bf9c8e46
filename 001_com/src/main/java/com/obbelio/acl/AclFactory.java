/*
 * Static front for ACL operations that forwards create, get, delete and cache clearing to one
 * factory instance chosen when the class loads. The implementation class name is read through
 * Tools.getString under key security.acl.factory, and the instance must be an AclFactoryImpl
 * because it is cast to that type. Subclasses supply the three abstract Impl methods, which take
 * the data source, table, target column and value.
 */
package com.obbelio.acl;

import com.obbelio.map.security.AclFactoryImpl;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.NotOwnerException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AclFactory {
    private final static Log log = LogFactory.getLog(AclFactory.class);
    private static AclFactoryImpl factory;

    static {
        try {
            // Reflection lets configuration swap the implementation; any failure here, including a
            // class of the wrong type, is only logged and leaves factory null.
            factory = (AclFactoryImpl) Class.forName(Tools.getString(
                        "security.acl.factory",
                        "com.obbelio.map.security.AclFactoryImpl")).newInstance();
        } catch (Exception e) {
            log.error(e);
        }
    }

    public static void clearCache() {
        // Delegates to clearAllCache on the single shared instance.
        factory.clearAllCache();
    }

    public static Acl create(DataSource dataSource, String aclTable,
        String targetColumn, String targetValue, Principal owner) {
        return factory.createImpl(dataSource, aclTable, targetColumn,
            targetValue, owner);
    }

    /**
     * Delete ACL in the database, based on the caller's priviledges. Only the
     * ACL owner should be capable of deleting the ACL.
     */
    public static boolean delete(Principal caller, DataSource dataSource,
        String aclTable, String targetColumn, String targetValue)
        throws NotOwnerException {
        // Owner enforcement and any NotOwnerException come from the delegate's deleteImpl.
        return factory.deleteImpl(caller, dataSource, aclTable, targetColumn,
            targetValue);
    }

    public abstract boolean deleteImpl(Principal caller,
        DataSource dataSource, String aclTable, String targetColumn,
        String targetValue) throws NotOwnerException;

    public abstract Acl createImpl(DataSource dataSource, String aclTable,
        String targetColumn, String targetValue, Principal owner);

    public static Acl get(DataSource dataSource, String aclTable,
        String targetColumn, String targetValue) {
        return factory.getImpl(dataSource, aclTable, targetColumn, targetValue);
    }

    public abstract Acl getImpl(DataSource dataSource, String aclTable,
        String targetColumn, String targetValue);
}

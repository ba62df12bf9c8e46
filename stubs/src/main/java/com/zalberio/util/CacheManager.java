/* Stand-in for the mapping engine: the in-memory caches of this virtual machine, one a type. */
package com.zalberio.util;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

    private static final Map<CacheType, Map<Object, Object>> CACHES =
            new EnumMap<CacheType, Map<Object, Object>>(CacheType.class);

    /** The cache of this type; what is put in it is kept until cleared. */
    public static synchronized Map<Object, Object> getLocalCache(CacheType type) {
        Map<Object, Object> cache = CACHES.get(type);
        if (cache == null) {
            cache = new ConcurrentHashMap<Object, Object>();
            CACHES.put(type, cache);
        }
        return cache;
    }

    public static void clearLocalCache(CacheType type) {
        getLocalCache(type).clear();
    }
}

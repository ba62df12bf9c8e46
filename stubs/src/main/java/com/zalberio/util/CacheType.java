/* Stand-in for the mapping engine: the kinds of cache CacheManager keeps. */
package com.zalberio.util;

public enum CacheType {
    TABFILE_CACHE,
    TABLEINFO_CACHE
}

package com.obbelio.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Properties that enumerate, and so store, their keys in sorted order, so that the files they
 * write are easy to read and compare.
 */
public class SortedProperties extends Properties {

    private static final Comparator KEY_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    };

    public synchronized Enumeration keys() {
        List keys = new ArrayList(super.keySet());
        Collections.sort(keys, KEY_ORDER);
        return Collections.enumeration(keys);
    }

    public Set<Map.Entry<Object, Object>> entrySet() {
        List<Map.Entry<Object, Object>> entries = new ArrayList<Map.Entry<Object, Object>>(super.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Object, Object>>() {
            public int compare(Map.Entry<Object, Object> a, Map.Entry<Object, Object> b) {
                return KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        return Collections.unmodifiableSet(new LinkedHashSet<Map.Entry<Object, Object>>(entries));
    }
}

/* Stand-in for the mapping engine: the key of a feature: the values of its key columns. */
package com.zalberio.dp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

public class PrimaryKey implements Serializable {

    private final Attribute[] attributes;

    /** A key without values. */
    public PrimaryKey() {
        this(new Attribute[0]);
    }

    public PrimaryKey(Attribute attribute) {
        this(new Attribute[] { attribute });
    }

    public PrimaryKey(Attribute[] attributes) {
        this.attributes = attributes;
    }

    public int getAttributeCount() {
        return attributes.length;
    }

    public Attribute getAttribute(int index) {
        return attributes[index];
    }

    public Iterator<Attribute> getAttributeIterator() {
        return Arrays.asList(attributes).iterator();
    }

    public boolean equals(Object o) {
        return o instanceof PrimaryKey && Arrays.equals(attributes, ((PrimaryKey) o).attributes);
    }

    public int hashCode() {
        return Arrays.hashCode(attributes);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < attributes.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(attributes[i]);
        }
        return sb.toString();
    }
}

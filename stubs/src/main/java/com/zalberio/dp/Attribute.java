/* Stand-in for the mapping engine: a typed value of one column. Type codes, as the column types of TableInfo:
   0 none (nothing set), 1 boolean, 2 byte, 3 short, 4 integer, 5 float, 6 double, 7 string,
   8 date. A value can be null while keeping its type. */
package com.zalberio.dp;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class Attribute implements Serializable, Comparable<Attribute> {

    /** The value set on a date attribute that has no date. */
    public static final Date DATE_NULL_VALUE = null;

    private static final String[] TYPE_NAMES = { "none", "boolean", "byte", "short", "integer", "float",
            "double", "string", "date" };

    private int type;
    private Object value;

    public Attribute() {
    }

    public Attribute(Attribute other) {
        this.type = other.type;
        this.value = other.value instanceof Date ? new Date(((Date) other.value).getTime()) : other.value;
    }

    public Attribute(boolean b) { set(b); }
    public Attribute(byte b) { set(b); }
    public Attribute(short s) { set(s); }
    public Attribute(int i) { set(i); }
    public Attribute(float f) { set(f); }
    public Attribute(double d) { set(d); }
    public Attribute(String s) { set(s); }
    public Attribute(Date d) { set(d); }

    /** An attribute of the type of the given value (a Boolean, Number, String or Date). */
    public Attribute(Object o) {
        if (o instanceof Attribute) {
            Attribute other = (Attribute) o;
            type = other.type;
            value = other.value;
        } else if (o instanceof Boolean) {
            set(((Boolean) o).booleanValue());
        } else if (o instanceof Byte) {
            set(((Byte) o).byteValue());
        } else if (o instanceof Short) {
            set(((Short) o).shortValue());
        } else if (o instanceof Integer) {
            set((Integer) o);
        } else if (o instanceof Long) {
            set(((Long) o).doubleValue());
        } else if (o instanceof Float) {
            set((Float) o);
        } else if (o instanceof Number) {
            set(((Number) o).doubleValue());
        } else if (o instanceof Date) {
            set((Date) o);
        } else if (o != null) {
            set(o.toString());
        }
    }

    public void set(boolean b) { store(1, Boolean.valueOf(b)); }
    public void set(byte b) { store(2, Byte.valueOf(b)); }
    public void set(short s) { store(3, Short.valueOf(s)); }
    public void set(int i) { store(4, Integer.valueOf(i)); }
    public void set(Integer i) { store(4, i); }
    public void set(float f) { store(5, Float.valueOf(f)); }
    public void set(Float f) { store(5, f); }
    public void set(double d) { store(6, Double.valueOf(d)); }
    public void set(Double d) { store(6, d); }
    public void set(String s) { store(7, s); }
    public void set(Date d) { store(8, d); }

    private void store(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** The value itself (a Boolean, Number, String or Date), or null. */
    public Object get() {
        return value;
    }

    public int getType() {
        return type;
    }

    public String getTypeAsString() {
        return type < TYPE_NAMES.length ? TYPE_NAMES[type] : String.valueOf(type);
    }

    public boolean isNull() {
        return value == null;
    }

    public boolean isNumeric() {
        return type >= 2 && type <= 6;
    }

    public boolean getBoolean() {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("t") || s.equalsIgnoreCase("y")
                    || s.equalsIgnoreCase("yes") || s.equals("1");
        }
        return false;
    }

    public byte getByte() {
        return (byte) getInt();
    }

    public int getInt() {
        if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
            return ((Number) value).intValue();
        }
        return (int) getDouble();
    }

    public float getFloat() {
        return (float) getDouble();
    }

    /** The value as a number; a null gives 0. Throws ConversionException for text that is no number. */
    public double getDouble() {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        try {
            return Double.parseDouble(((String) value).trim());
        } catch (NumberFormatException e) {
            throw new ConversionException("Not a number: " + value);
        }
    }

    /** The value as a number, for statistics. */
    public double getScalar() {
        return getDouble();
    }

    /** The value as text; a date in the default locale's date format (DateFormat.getDateInstance()). */
    public String getString() {
        if (value instanceof Date) {
            return DateFormat.getDateInstance().format((Date) value);
        }
        return value == null ? "" : value.toString();
    }

    /** The value as a date; throws ConversionException for values of other types. */
    public Date getDate() {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        throw new ConversionException("Not a date: " + value);
    }

    /** Orders by value: -1, 0 or 1. Numbers compare as numbers, other values as text; a null comes first. */
    public int compare(Attribute other) {
        if (value == null || other.value == null) {
            return value == null ? (other.value == null ? 0 : -1) : 1;
        }
        int c;
        if (isComparableAsNumber() && other.isComparableAsNumber()) {
            c = Double.compare(getDouble(), other.getDouble());
        } else if (value instanceof Date && other.value instanceof Date) {
            c = ((Date) value).compareTo((Date) other.value);
        } else {
            c = getString().compareTo(other.getString());
        }
        return c < 0 ? -1 : (c > 0 ? 1 : 0);
    }

    public int compareTo(Attribute other) {
        return compare(other);
    }

    private boolean isComparableAsNumber() {
        return value instanceof Number || value instanceof Boolean;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Attribute)) {
            return false;
        }
        Attribute other = (Attribute) o;
        if (value == null || other.value == null) {
            return value == other.value;
        }
        return compare(other) == 0;
    }

    public int hashCode() {
        if (value == null) {
            return 0;
        }
        return isComparableAsNumber() ? Double.valueOf(getDouble()).hashCode() : value.hashCode();
    }

    public String toString() {
        return getString();
    }
}

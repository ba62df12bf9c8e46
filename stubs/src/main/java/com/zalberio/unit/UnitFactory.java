/* Stand-in for the mapping engine: finds units by abbreviation or name. */
package com.zalberio.unit;

public class UnitFactory {

    /** The linear unit of this abbreviation or name (any case), or null when there is none. */
    public static LinearUnit createLinearUnit(String unit) {
        if (unit == null) {
            return null;
        }
        String s = unit.trim();
        for (LinearUnit u : LinearUnit.ALL) {
            if (u.getAbbreviation().equalsIgnoreCase(s) || u.getName().equalsIgnoreCase(s)) {
                return u;
            }
        }
        return null;
    }
}

/* Stand-in for the mapping engine: the linear units, also reachable from the coordinate system
 * package; the units themselves are those of com.zalberio.unit.LinearUnit. */
package com.zalberio.coordsys;

public class LinearUnit extends com.zalberio.unit.LinearUnit {

    private LinearUnit(String name, String abbreviation, double meters) {
        super(name, abbreviation, meters);
    }
}

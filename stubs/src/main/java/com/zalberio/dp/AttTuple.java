/* Stand-in for the mapping engine: the values of one row of an attribute search, one per searched column. */
package com.zalberio.dp;

import java.util.ArrayList;

public class AttTuple extends ArrayList<Attribute> {

    public AttTuple() {
    }

    public AttTuple(Attribute attribute) {
        add(attribute);
    }
}

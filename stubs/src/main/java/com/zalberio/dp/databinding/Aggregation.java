/* Stand-in for the mapping engine: the SQL aggregate applied to a bound column; its name is the SQL function. */
package com.zalberio.dp.databinding;

public enum Aggregation {
    SUM, AVG, MIN, MAX, COUNT
}

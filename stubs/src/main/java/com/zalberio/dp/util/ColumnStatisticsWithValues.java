/* Stand-in for the mapping engine: column statistics computed elsewhere, given with the values they
   were computed from (which nothing reads back). */
package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Histogram;

import java.util.List;

public class ColumnStatisticsWithValues extends ColumnStatisticsImpl {

    public ColumnStatisticsWithValues(Attribute min, Attribute max, int count, double mean, double standardDeviation,
            Histogram histogram, List values) {
        super(min, max, count, mean, standardDeviation, histogram);
    }
}

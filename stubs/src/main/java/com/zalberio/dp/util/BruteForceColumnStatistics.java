/* Stand-in for the mapping engine: column statistics computed by reading every feature of a column: count,
   min, max, mean, sample standard deviation and histogram of the non-null values. */
package com.zalberio.dp.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;

public class BruteForceColumnStatistics extends ColumnStatisticsImpl {

    /** Reads the column from all features of the table; the feature set is disposed. */
    public BruteForceColumnStatistics(DataProvider dataProvider, TableDescHelper tableDescHelper, String columnName)
            throws Exception {
        FeatureSet fs = dataProvider.queryAll(tableDescHelper, new String[] { columnName },
                tableDescHelper.getCoordSys(), new QueryParams(QueryParams.EMPTY_PARAMS));
        try {
            compute(fs, columnName);
        } finally {
            fs.dispose();
        }
    }

    /** Reads the column from the remaining features of the set. */
    public BruteForceColumnStatistics(FeatureSet fs, String columnName) throws Exception {
        compute(fs, columnName);
    }

    private void compute(FeatureSet fs, String columnName) throws Exception {
        int index = fs.getTableInfo().getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("No column " + columnName);
        }
        histogram = new Histogram();
        double sum = 0;
        double sumOfSquares = 0;
        Feature f;
        while ((f = fs.getNextFeature()) != null) {
            Attribute a = f.getAttribute(index);
            if (a == null || a.isNull()) {
                continue;
            }
            Attribute value = new Attribute(a);
            if (min == null || value.compare(min) < 0) {
                min = value;
            }
            if (max == null || value.compare(max) > 0) {
                max = value;
            }
            histogram.addValue(value);
            count++;
            if (value.isNumeric()) {
                double d = value.getDouble();
                sum += d;
                sumOfSquares += d * d;
            }
        }
        mean = count == 0 ? 0 : sum / count;
        standardDeviation = count < 2 ? 0 : Math.sqrt(Math.max(0, (sumOfSquares - sum * sum / count) / (count - 1)));
    }
}

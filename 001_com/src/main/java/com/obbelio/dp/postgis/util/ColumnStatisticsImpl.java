package com.obbelio.dp.postgis.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RewindableFeatureSet;

/**
 * Computes count, mean, sample standard deviation, extremes and a histogram for one column, all
 * inside the constructor; later calls only read the stored results.
 */
public class ColumnStatisticsImpl implements ColumnStatistics{
	HistogramImpl histogram = null;
	int count = 0;
	double mean = 0;
	double standardDeviation = 0;
	Attribute min = null;
	Attribute max = null;
	double sum = 0;
	
	// if this flag is set to true then we ignore any values that
	// equal NUMERIC 0 when calculating the statistics.  This can
	// be useful in cases where "no data" values are 0.
	boolean ignoreZeroes = false;
	/**
	 * Column position read from each feature; constructors without a field name leave it at 0, the
	 * first column.
	 */
	int index = 0;
	
	public ColumnStatisticsImpl(FeatureSet fs) throws Exception{
		this(fs, false);
	}
	
	public ColumnStatisticsImpl(FeatureSet fs, 
								String fieldName)
	throws Exception
	{
		TableInfo ti = fs.getTableInfo();
		index = ti.getColumnIndex(fieldName);
		init(fs);
	}
	
	public ColumnStatisticsImpl(FeatureSet fs, boolean ignoreZeroes) throws Exception{
		this.ignoreZeroes = ignoreZeroes;
		init(fs);
	}
	
	public ColumnStatisticsImpl(FeatureSet fs, 
								boolean ignoreZeroes,
								String fieldName)
	throws Exception
	{
		this.ignoreZeroes = ignoreZeroes;

		TableInfo ti = fs.getTableInfo();
		index = ti.getColumnIndex(fieldName);
		
		init(fs);	
	}
	
	void init(FeatureSet fs) throws Exception{
		// Wrapping lets the features be read twice: first for sum and extremes, then after rewind
		// for deviation and histogram. Disposal in finally runs even when reading fails.
		RewindableFeatureSet rfs = new RewindableFeatureSet(fs);
		try{
			Feature feature = null;
			Attribute attribute = null;
			
			double sum = 0;
			while((feature = rfs.getNextFeature()) != null){
				attribute = feature.getAttribute(index);

//				 if we have the flag "ignoreZeroes" set and a zero value is encountered,
				// we skip processing this value
				if (ignoreZeroes && (attribute.getDouble() == 0))
				{
				    continue;
				}

				if(min == null){
					min = max = new Attribute(attribute);
				}
				if(attribute.compare(min) < 0)
					min = new Attribute(attribute);
				if(attribute.compare(max) > 0)
					max = new Attribute(attribute);
					// Runs for every value not skipped, whatever the comparisons above decided, so
					// count and sum cover all kept values.
					sum += attribute.getScalar();
					count++;
			}
			
			// When no value is kept, count is 0 and this gives NaN.
			mean = sum / count;
			
			// Calculate standard deviation.
			// Note this must be done after the mean is calculated!!			
			rfs.rewind();
			double dsum = 0;
			
			histogram = new HistogramImpl(min, max);
			
			while((feature = rfs.getNextFeature()) != null){
				attribute = feature.getAttribute(index);
				
//				 if we have the flag "ignoreZeroes" set and a zero value is encountered,
				// we skip processing this value
				if (ignoreZeroes && (attribute.getDouble() == 0))
				{
				    continue;
				}

				histogram.addValue(attribute);
				dsum += StrictMath.pow((attribute.getScalar() - mean), 2);
			}
			
			// Divides by count - 1, the sample deviation. Values 2, 4, 6: mean 4, dsum 8, 8 / 2 =
			// 4, result 2. With one kept value this is 0 / 0, NaN.
			standardDeviation = Math.sqrt(dsum / (count - 1));
			histogram.sort();
		}finally{
			rfs.dispose();
		}
	}
	
	public Histogram getHistogram()
	{
		return histogram;
	}

	public int getCount(){
		return count;
	}

	/**
	 * Extremes come from the histogram, which was seeded with the first-pass min and max.
	 */
	public Attribute getMin(){
		return histogram.getMin();
	}

	public Attribute getMax(){
		return histogram.getMax();
	}

	public double getMean(){
		return mean;
	}

	public double getStandardDeviation(){
		return standardDeviation;
	}
	
	private void updateMean(){
		mean = sum / count;
	}
}

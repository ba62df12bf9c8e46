/*
 * Computes the count, mean, sample standard deviation and a histogram of one column of a
 * FeatureSet during construction. It makes two passes over a RewindableFeatureSet. The first pass
 * finds min, max, sum and count. After a rewind, the second pass fills the histogram and sums
 * squared deviations from the mean. With ignoreZeroes set, values whose getDouble() is 0 are
 * skipped in both passes, so count and every statistic exclude them.
 */
package com.obbelio.dp.sqlserver.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.RewindableFeatureSet;

public class ColumnStatisticsImpl implements ColumnStatistics
{
	/**
	 * Reads column index 0 and keeps zero values.
	 */
	public ColumnStatisticsImpl(FeatureSet fs) throws Exception
	{
		this(fs,false);
	}

	public ColumnStatisticsImpl(FeatureSet fs,String fieldName) throws Exception
	{
		TableInfo ti = fs.getTableInfo();
		index = ti.getColumnIndex(fieldName);
		init(fs);
	}
	
	public ColumnStatisticsImpl(FeatureSet fs,boolean ignoreZeroes) throws Exception
	{
		this.ignoreZeroes = ignoreZeroes;
		init(fs);
	}

	public ColumnStatisticsImpl(FeatureSet fs,boolean ignoreZeroes,String fieldName) throws Exception
	{
		this.ignoreZeroes = ignoreZeroes;
		TableInfo ti = fs.getTableInfo();
		index = ti.getColumnIndex(fieldName);
		init(fs);
	}

	/**
	 * index and ignoreZeroes must already be set, because both passes read them.
	 */
	void init(FeatureSet fs) throws Exception
	{
		RewindableFeatureSet rfs = new RewindableFeatureSet(fs);
		Feature feature = null;
		Attribute attribute = null;
		//get min and max and get the count
		double lSum = 0;
		try {
			while ((feature = rfs.getNextFeature()) != null)
			{
				attribute = feature.getAttribute(index);
				if (ignoreZeroes && (attribute.getDouble() == 0))
					continue;
				if (min == null)
					min = max = new Attribute(attribute);
				if (attribute.compare(min) < 0)
					min = new Attribute(attribute);
				if (attribute.compare(max) > 0)
					max = new Attribute(attribute);
				//TODO:what to do about overflow?
				lSum += attribute.getScalar();
				count++;
			}
			//get mean
			mean = (lSum/count);
			rfs.rewind();
			//get std deviation
			double dsum = 0;

			//get histogram

			histogram = new HistogramImpl(min, max);
			while ((feature = rfs.getNextFeature()) != null)
			{
			
				attribute = feature.getAttribute(index);
				if (ignoreZeroes && (attribute.getDouble() == 0))
					continue;
				histogram.addValue(attribute);
				dsum += StrictMath.pow(attribute.getScalar() - mean, 2);
			}

			// Sample deviation over count - 1: the values 2 and 4 give mean 3, dsum 2 and
			// sqrt(2/1) ≈ 1.414, while a single value gives 0/0, which is NaN.
			standardDeviation = Math.sqrt(dsum / (count - 1));
			histogram.sort();
		} finally {
			// Sits in finally, so the wrapper is disposed even when reading a feature throws.
			rfs.dispose();
		}
	}

	public Histogram getHistogram()
	{
		return histogram;
	}

	public int getCount()
	{
		return count;
	}

	/**
	 * Comes from the histogram, which was seeded with the min and max from the first pass.
	 */
	public Attribute getMin()
	{
		return histogram.getMin();
	}

	public Attribute getMax()
	{
		return histogram.getMax();
	}

	public double getMean()
	{
		return mean;
	}  

	public double getStandardDeviation()
	{
		return standardDeviation;
	}

	HistogramImpl histogram = null;
	int count = 0;
	double mean = 0;
	double standardDeviation = 0;
	Attribute min = null;
	Attribute max = null;
	double sum = 0;
	boolean ignoreZeroes = false;
	/**
	 * Column read by both passes; it stays 0 when no field name is passed.
	 */
	int index = 0;
}

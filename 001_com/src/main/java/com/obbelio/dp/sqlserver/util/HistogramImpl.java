/*
 * Counts occurrences of each distinct Attribute. The vector holds each distinct value once, in
 * insertion order until sort() orders it by Attribute.compare, and the hashtable maps each value
 * to its count. Bar i is vector element i, with that element's count.
 */
package com.obbelio.dp.sqlserver.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Histogram;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class HistogramImpl extends Histogram {

	Vector vector = new Vector();
	Hashtable hashtable = new Hashtable();
	Attribute min = null;
	Attribute max = null;
	int count = 0;

	public HistogramImpl()
	{
		super();
	}

	public HistogramImpl(Attribute min, Attribute max)
	{
		this.min = min;
		this.max = max;
	}

	public void addValue(Attribute att)
	{
		int comp = 0;
		// Adding 5, 3 and 5 leaves the vector as [5, 3] with counts 5→2 and 3→1; after sort, bar 1
		// is 5 with count 2.
		if (vector.contains(att))
		{
			Integer lCount = (Integer)hashtable.get(att);
			int temp = lCount.intValue();
			temp = temp + 1;
			hashtable.put(att, new Integer(temp));
		}
		else
		{ //not in there
			// A bound moves only when compare returns exactly -1 or 1; a null bound is taken from
			// the first new value.
			if(this.min != null)
			{
				comp = att.compare(this.min);
				if(comp == -1)
					this.min = att;
			}
			else
			{
				this.min = att;
			}
			if(this.max != null)
			{
				comp = att.compare(this.max);
				if(comp == 1)
					this.max = att;
			}
			else
			{
				this.max = att;
			}
			hashtable.put(att, new Integer(1));
			vector.add(att);
		}
	}

	public void sort()
	{
		AttributeComparator ac = new AttributeComparator();
		Collections.sort(vector, ac);
	}

	class AttributeComparator implements Comparator
	{

		/**
		 * Every instance equals every other, so the constant hash code stays consistent with
		 * equals.
		 */
		public boolean equals(Object b)
		{
			if(this == b) return true;
			if(!(b instanceof AttributeComparator)) return false;
			return true;
		}

		public int compare(Object a, Object b)
		{
			return ((Attribute)a).compare((Attribute)b);
		}

		public int hashCode()
		{
			return 7;
		}
	}

	public int getCount(int i)
	{
		Integer integer = (Integer)hashtable.get(vector.elementAt(i));
		if(integer == null) return 0;
		return integer.intValue();
	}

	public Attribute getMin()
	{
		return min;
	}

	public Attribute getMax()
	{
		return max;
	}

	public int getNumBars()
	{
		return vector.size();
	}

	public double getCutOff(int i)
	{
		Attribute att = (Attribute)vector.elementAt(i);
		return att.getDouble();
	}
}

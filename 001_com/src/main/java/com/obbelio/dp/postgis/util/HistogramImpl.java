/*
 * Tallies how many times each distinct Attribute value is added. The vector keeps one entry per
 * distinct value, in order of first arrival until sort() reorders it, and the hashtable maps each
 * value to its running count. Bars are positions in the vector, so getCount and getCutOff read
 * whatever order the vector holds when they are called.
 */
package com.obbelio.dp.postgis.util;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Histogram;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class HistogramImpl extends Histogram{

	Vector vector = new Vector();
	Hashtable hashtable = new Hashtable();
	Attribute min = null;
	Attribute max = null;
	int count = 0;
	
	public HistogramImpl()
	{
	}

	public HistogramImpl(Attribute min, Attribute max)
	{
		this.min = min;
		this.max = max;
	}
	
	public void addValue(Attribute att){
		int comp=0;
		
		// A repeat is found through Attribute equality and looked up again as a hashtable key, so
		// it only bumps its count; min and max are checked only when a value first arrives.
		if(vector.contains(att)){
			Integer count = (Integer) hashtable.get(att);
			int temp = count.intValue();
			temp++;
			hashtable.put(att, new Integer(temp));
		}else{
			if(min != null){
				// Only an exact -1 from compare moves min, and only an exact 1 moves max.
				comp = att.compare(min);
				if(comp == -1)
					min = att;
			}else{
				min = att;
			}
			
			if(max != null){
				comp = att.compare(max);
				if(comp == 1)
					max = att;
			}else{
				max = att;
			}
				
			hashtable.put(att, new Integer(1));	
			vector.add(att);
		}
	}
	
	/**
	 * Orders the bars ascending by Attribute.compare; values added afterwards are appended at the
	 * end, unsorted.
	 */
	public void sort(){
		AttributeComparator ac = new AttributeComparator();
		Collections.sort(vector, ac);	
	}
	
	class AttributeComparator implements Comparator{
		public AttributeComparator(){}
		public boolean equals(Object b){
			return this == b;
		}
		
		public int compare(Object a, Object b){
			return ((Attribute)a).compare((Attribute)b);
		}
	}

	public int getCount(int barIndex) {
		Integer integer = (Integer) hashtable.get(vector.elementAt(barIndex));
		if(integer == null)
			return 0;
		
		return integer.intValue();
	}

	public Attribute getMin() {
		return min;
	}

	public Attribute getMax() {
		return max;
	}

	public int getNumBars() {
		return vector.size();
	}

	public double getCutOff(int barIndex) {
		Attribute att = (Attribute) vector.elementAt(barIndex);
		return att.getDouble();
	}
}

/*
 * Holds a label whose settings are copied from a parent label, along with one flag per setting
 * that marks it as overridden. The OVR_ constants index the flag array; setOverride only ever sets
 * a flag to true, and isOverride reads it.
 */
package com.obbelio.map.om;

public class LabelOverride implements java.io.Serializable {
	
	Label label;
	/**
	 * All flags start false; the array has 20 slots while the constants reach only 12, and an
	 * index of 20 or more throws ArrayIndexOutOfBoundsException.
	 */
	boolean overrides[] = new boolean[20];
	
	static final public char OVR_WITH           = 0;
	static final public char OVR_ZOOM           = 1;
	static final public char OVR_POSITION       = 2;
	static final public char OVR_FONT           = 3;
	static final public char OVR_LINE_TYPE      = 4;
	static final public char OVR_TRANSPARENCY   = 5;
	static final public char OVR_FOLLOW_PATH    = 6;
	static final public char OVR_PARALLEL       = 7;
	static final public char OVR_AUTO_RETRY     = 8;
	static final public char OVR_OVERLAP        = 9;
	static final public char OVR_DUPLICATES     = 10;
	static final public char OVR_OFFSET         = 11;
	static final public char OVR_AUTO           = 12;
	
	public LabelOverride(Label parentLabel)
	{
		// Ten settings are copied into a fresh Label, so assigning new settings on this label
		// leaves the parent label's own fields untouched.
		label = new Label();
		
		label.setWith(parentLabel.getWithSQL());
		label.setLabelFollowingPath(parentLabel.getLabelFollowingPath());
		label.setFollowPathOver(parentLabel.getFollowPathOver());
		label.setParallel(parentLabel.getParallel());
		label.setAuto(parentLabel.getAuto());
		label.setOverlap(parentLabel.getOverlap());
		label.setDuplicates(parentLabel.getDuplicate());
		label.setOffset(parentLabel.getOffset());
		label.setHorizontalAlignment(parentLabel.getHorizontalAlignment());
		label.setVerticalAlignment(parentLabel.getVerticalAlignment());
	}
	
	public Label getLabel()
	{
		return label;
	}
	
	/**
	 * Returns the live array, so writes to it change this override's flags directly.
	 */
	public boolean[] getOverrides()
	{
		return overrides;
	}
	
	public void setOverride(char ovr_ind)
	{
		overrides[ovr_ind] = true;
	}
	
	public boolean isOverride(char ovr_ind)
	{
		return overrides[ovr_ind];
	}
}

package com.obbelio.geocoder.response;

/**
 * This is a class representation of a Coord response
 * object
 */
public class Coord
{
	private double x = 0;
	private double y = 0;

	public void setX(double x)
	{
		this.x = x;
	}
	public void setY(double y)
	{
		this.y = y;
	}
	/**
	 * Writes the point as coord with its X and Y, in Double's string form.
	 */
	public String toXMLString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<coord>");
		sb.append("<X>" + x + "</X>");
		sb.append("<Y>" + y + "</Y>");
		sb.append("</coord>");

		return sb.toString();
	}
}

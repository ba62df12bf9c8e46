package com.obbelio.geocoder.response;

/**
 * This is a class representation of a Location response
 * object
 */
public class Location
{
	private Coord coord = new Coord();
	public Coord getCoord()
	{
		return coord;
	}
	public void setCoord(Coord coord)
	{
		this.coord = coord;
	}
	/**
	 * Wraps the coordinate XML in a Location element. coord is dereferenced here, so it must not
	 * be set to null.
	 */
	public String toXMLString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<Location>");
		sb.append(coord.toXMLString());
		sb.append("</Location>");

		return sb.toString();
	}
}

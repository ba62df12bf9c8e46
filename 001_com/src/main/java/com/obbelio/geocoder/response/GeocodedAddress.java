/*
 * Holds one geocoded result with its match code, location, address and numeric id, and writes it
 * in toXMLString as a GeocodedAddress element whose id attribute is the value
 * GeocodeResponseHelper's paging method filters on.
 */
package com.obbelio.geocoder.response;

/**
 * This is a class representation of a GeocodedAddress response
 * object
 */
public class GeocodedAddress
{
	private String geocodeMatchCode = "";
	/**
	 * Location and address start as empty objects, so toXMLString works before either setter is
	 * called.
	 */
	private Location location = new Location();
	private Address address = new Address();
	private int id = 0;

	public Address getAddress()
	{
		return address;
	}
	public void setAddress(Address address)
	{
		this.address = address;
	}
	public String getGeocodeMatchCode()
	{
		return geocodeMatchCode;
	}
	public void setGeocodeMatchCode(String geocodeMatchCode)
	{
		this.geocodeMatchCode = geocodeMatchCode;
	}
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public Location getLocation()
	{
		return location;
	}
	public void setLocation(Location location)
	{
		this.location = location;
	}
	public String toXMLString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<GeocodedAddress id=\"" + id + "\">");
		sb.append("<GeocodeMatchCode>" + geocodeMatchCode + "</GeocodeMatchCode>");
		sb.append(location.toXMLString());
		sb.append(address.toXMLString());
		sb.append("</GeocodedAddress>");

		return sb.toString();
	}
}

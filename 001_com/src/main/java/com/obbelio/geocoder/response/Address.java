package com.obbelio.geocoder.response;

/**
 * This is a class representation of an Address response
 * object
 */
public class Address
{
	private String number = "";
	private String street = "";
	private String city = "";
	private String region = "";
	private String postalCode = "";
	private String country = "";
	private String formattedAdress = "";

	public void setNumber(String number)
	{
		this.number = number;
	}
	public void setStreet(String street)
	{
		this.street = street;
	}
	public void setCity(String city)
	{
		this.city = city;
	}
	public void setRegion(String region)
	{
		this.region = region;
	}
	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}
	public void setCountry(String country)
	{
		this.country = country;
	}
	public void setFormattedAdress(String formattedAdress)
	{
		this.formattedAdress = formattedAdress;
	}
	/**
	 * Writes each part as an element of Address. The values are written without escaping, so
	 * they must already be valid XML text.
	 */
	public String toXMLString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<Address>");
		sb.append("<Number>" + number + "</Number>");
		sb.append("<Street>" + street + "</Street>");
		sb.append("<City>" + city + "</City>");
		sb.append("<Region>" + region + "</Region>");
		sb.append("<PostalCode>" + postalCode + "</PostalCode>");
		sb.append("<Country>" + country + "</Country>");
		sb.append("<FormattedAddress>" + formattedAdress + "</FormattedAddress>");
		sb.append("</Address>");

		return sb.toString();
	}
}

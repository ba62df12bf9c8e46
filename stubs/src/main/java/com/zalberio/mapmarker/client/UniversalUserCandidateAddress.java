/* Stand-in for a geocoding server's client library: one candidate of a geocoding answer, with its
 * location. */
package com.zalberio.mapmarker.client;

import java.awt.geom.Point2D;

public class UniversalUserCandidateAddress
{
	private String m_addressNumber;
	private String m_mainAddress;
	private String m_preThoroughfareType;
	private String m_postDirectional;
	private String m_areaName1;
	private String m_areaName3;
	private String m_country;
	private String m_postCode1;
	private String m_postCode2;
	private String m_precisionCode;
	private String m_coordinateReferenceSystem;
	private Point2D.Double m_location;

	public UniversalUserCandidateAddress()
	{
	}

	UniversalUserCandidateAddress(String addressNumber, String mainAddress, String areaName3, String areaName1,
		String postCode, String country, Point2D.Double location, String coordinateReferenceSystem,
		String precisionCode)
	{
		m_addressNumber = addressNumber;
		m_mainAddress = mainAddress;
		m_areaName3 = areaName3;
		m_areaName1 = areaName1;
		String code = postCode.replace(" ", "");
		m_postCode1 = code.length() > 3 ? code.substring(0, 3) : code;
		m_postCode2 = code.length() > 3 ? code.substring(3) : null;
		m_country = country;
		m_location = location;
		m_coordinateReferenceSystem = coordinateReferenceSystem;
		m_precisionCode = precisionCode;
	}

	/** Makes this a copy of the given candidate. */
	public void copy(UniversalUserCandidateAddress other)
	{
		m_addressNumber = other.m_addressNumber;
		m_mainAddress = other.m_mainAddress;
		m_preThoroughfareType = other.m_preThoroughfareType;
		m_postDirectional = other.m_postDirectional;
		m_areaName1 = other.m_areaName1;
		m_areaName3 = other.m_areaName3;
		m_country = other.m_country;
		m_postCode1 = other.m_postCode1;
		m_postCode2 = other.m_postCode2;
		m_precisionCode = other.m_precisionCode;
		m_coordinateReferenceSystem = other.m_coordinateReferenceSystem;
		m_location = other.m_location == null ? null : new Point2D.Double(other.m_location.x, other.m_location.y);
	}

	public String getAddressNumber() { return m_addressNumber; }

	/** The street, without the house number. */
	public String getMainAddress() { return m_mainAddress; }

	public String getPreThoroughfareType() { return m_preThoroughfareType; }

	public String getPostDirectional() { return m_postDirectional; }

	public String getAreaName1() { return m_areaName1; }

	public String getAreaName3() { return m_areaName3; }

	public String getCountry() { return m_country; }

	public String getPostCode1() { return m_postCode1; }

	public String getPostCode2() { return m_postCode2; }

	/** How the candidate was found: S for a street address, Z for a postal code, G for a city. */
	public String getPrecisionCode() { return m_precisionCode; }

	public String getCoordinateReferenceSystem() { return m_coordinateReferenceSystem; }

	public Point2D.Double getLocation() { return m_location; }

	/** The house number and street ("12 Main St"). */
	public String getFormattedStreetAddress()
	{
		StringBuilder sb = new StringBuilder();
		if (m_addressNumber != null && m_addressNumber.length() > 0)
			sb.append(m_addressNumber).append(' ');
		sb.append(m_mainAddress == null ? "" : m_mainAddress);
		return sb.toString().trim();
	}
}

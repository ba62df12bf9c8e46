/* Stand-in for a geocoding server's client library: the address to geocode. */
package com.zalberio.mapmarker.client;

public class UniversalUserInputAddress
{
	private String m_mainAddress;
	private String m_areaName1;
	private String m_areaName3;
	private String m_country;
	private String m_postCode1;
	private String m_postCode2;

	/** The street line: house number and street ("12 Main St"). */
	public String getMainAddress() { return m_mainAddress; }

	public void setMainAddress(String mainAddress) { m_mainAddress = mainAddress; }

	/** The region (state, province). */
	public String getAreaName1() { return m_areaName1; }

	public void setAreaName1(String areaName1) { m_areaName1 = areaName1; }

	/** The city. */
	public String getAreaName3() { return m_areaName3; }

	public void setAreaName3(String areaName3) { m_areaName3 = areaName3; }

	public String getCountry() { return m_country; }

	public void setCountry(String country) { m_country = country; }

	public String getPostCode1() { return m_postCode1; }

	public void setPostCode1(String postCode1) { m_postCode1 = postCode1; }

	public String getPostCode2() { return m_postCode2; }

	public void setPostCode2(String postCode2) { m_postCode2 = postCode2; }
}

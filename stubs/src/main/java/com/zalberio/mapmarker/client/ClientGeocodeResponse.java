/* Stand-in for a geocoding server's client library: the answer to a geocoding request. */
package com.zalberio.mapmarker.client;

import java.util.List;

public class ClientGeocodeResponse
{
	private final int m_responseCode;
	private final String m_responseMessage;
	private final List<UniversalUserCandidateAddress> m_candidates;

	ClientGeocodeResponse(int responseCode, String responseMessage, List<UniversalUserCandidateAddress> candidates)
	{
		m_responseCode = responseCode;
		m_responseMessage = responseMessage;
		m_candidates = candidates;
	}

	/** 0 when candidates were found, 1 when none was. */
	public int getResponseCode() { return m_responseCode; }

	public String getResponseMessage() { return m_responseMessage; }

	public int candidateCount() { return m_candidates.size(); }

	public UniversalUserCandidateAddress candidateAt(int index) { return m_candidates.get(index); }
}

/*
 * Static entry points for finding and creating session-mapping records. The lookup methods
 * delegate directly to SessionInfo. create() decodes the map wrapper's workspace key, builds the
 * record, sets its owner and saves both the row and the workspace file in one call. The three
 * typed shortcuts fix the session type, and only the sharable one passes an owner.
 */
package com.obbelio.map.session;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.sql.SQLException;
import java.util.Iterator;

public class SessionInfoFactory {
	/**
	 * Retourne le mapping session du id specifie.
	 */
	public static SessionInfo getSessionInfo(int sessionInfoId)
			throws SQLException {
		return SessionInfo.getSessionInfo(sessionInfoId);
	}

	/**
	 * Retourne le mapping session du id specifie.
	 */
	public static SessionInfo getSessionInfo(String sessionInfoId)
			throws SQLException {
		// The string must parse as an int: "42" looks up id 42, while a non-numeric value such as
		// "abc" throws NumberFormatException before any query.
		return SessionInfo.getSessionInfo(Integer.parseInt(sessionInfoId));
	}

	/**
	 * Retourne un tableau de sessionInfo pour le workspace specifie.
	 */
	public static SessionInfo[] getSessionInfos(String workspaceKey)
			throws SQLException {
		return SessionInfo.getSessionInfo(workspaceKey);
	}

	/**
	 * Retourne un Iterator contenant tous les mapping sessions.
	 */
	public static Iterator getSessionInfos() throws SQLException {
		return SessionInfo.getSessionInfo();
	}

	public static SessionInfo create() {
		// Returns an empty record with id -1; its fields must be set before save() is called.
		return new SessionInfo();
	}

	public static SessionInfo create(Principal owner, MapWrapper mapWrapper,
			String name, String description, SessionInfoType type)
			throws Exception {
		// The workspace key is decoded before it is stored, and createMapWrapper encodes it again
		// when the file is loaded.
		SessionInfo mws = new SessionInfo(StringUtil.decode(mapWrapper
				.getWorkspace().getKey()), type, name, description);
		mws.setOwner(owner);
		mws.save(mapWrapper);
		return mws;
	}

	public static SessionInfo createSendToFriendSession(MapWrapper mapWrapper,
			String name, String description) throws Exception {
		// With a null owner no ACL is created, and a failed file write removes only the row.
		return create(null, mapWrapper, name, description,
				SessionInfoType.SEND_TO_FRIEND);
	}

	public static SessionInfo createLocaleSession(MapWrapper mapWrapper,
			String name, String description) throws Exception {
		return create(null, mapWrapper, name, description,
				SessionInfoType.LOCAL);
	}

	public static SessionInfo createSharableSession(Principal owner,
			MapWrapper mapWrapper, String name, String description)
			throws Exception {
		return create(owner, mapWrapper, name, description,
				SessionInfoType.SHARABLE);
	}
}

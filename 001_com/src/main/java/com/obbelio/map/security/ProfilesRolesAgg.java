package com.obbelio.map.security;

import com.obbelio.map.db.StatsDataSource;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The roles of each user, from the user's own roles and those of the user's groups, as
 * Group.updateProfilesRolesAgg stores them in pnsProfilesRolesAgg.
 */
public class ProfilesRolesAgg {

	private static final Log log = LogFactory.getLog(ProfilesRolesAgg.class);

	/**
	 * True when a row names this user with this role. Errors are logged and give false.
	 */
	public static boolean isUserInRole(Principal principal, String role) {
		Connection db = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			db = StatsDataSource.getDataSource().getConnection();
			pstmt = db.prepareStatement(StatsDataSource.getSQLProperty(ProfilesRolesAgg.class.getName(), "isUserInRole"));
			pstmt.setString(1, principal.getName());
			pstmt.setString(2, role);
			rs = pstmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			log.error("", e);
			return false;
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try { if (pstmt != null) pstmt.close(); } catch (Exception e) { }
			try { if (db != null) db.close(); } catch (Exception e) { }
		}
	}
}

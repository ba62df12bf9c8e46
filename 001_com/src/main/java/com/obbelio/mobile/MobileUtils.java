/*
 * Reads author and project lists for the mobile pages from the stats data source. Authors come
 * either from a configured SQL query or from a project's ACL owners. Projects come from a
 * configured query extended with optional keyword, author and sort clauses. Each JDBC method
 * closes its statement and connection in finally blocks.
 */
package com.obbelio.mobile;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.security.Profile;
import com.obbelio.map.security.Role;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MobileUtils {

	private final static Log log = LogFactory.getLog(MobileUtils.class);

	/**
	 * Returns every author row with a non-empty userlogin, in query order; the configured query
	 * takes three parameters: the role flag, then the caller's name twice.
	 */
	public static List<MobileAuthorInfo> getAuthors(Principal caller)
			throws SQLException {
		List<MobileAuthorInfo> mais = new ArrayList<MobileAuthorInfo>();
		String baseQueryAuthors = StatsDataSource.getSQLProperty(
				"com.obbelio.mobile.MobileUtils", "baseQueryAuthors");

		Connection connection = StatsDataSource.getDataSource().getConnection();
		try {
			PreparedStatement pstmt = connection
					.prepareStatement(baseQueryAuthors);
			try {
				// set parameters
				int position = 0;
				// The role flag is "admin" for a SystemAdministrator caller and an empty string
				// for anyone else.
				position++;
				pstmt
						.setString(
								position,
								Role.isUserInRole(caller, "SystemAdministrator") ? "admin"
										: "");
				position++;
				pstmt.setString(position, caller.getName());
				position++;
				pstmt.setString(position, caller.getName());
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					if (rs.getString("userlogin") != null
							&& !rs.getString("userlogin").isEmpty()) {
						MobileAuthorInfo mai = new MobileAuthorInfo();
						mai.setFirstName(rs.getString("firstname"));
						mai.setLastName(rs.getString("lastname"));
						mai.setUserLogin(rs.getString("userlogin"));
						mais.add(mai);
					}
				}
			} finally {
				pstmt.close();
			}
		} finally {
			connection.close();
		}
		return mais;
	}

	/**
	 * Checks the text later concatenated into the order by clause. The column must be a letter or
	 * underscore followed by letters, digits, underscores or dots, and the direction must be asc
	 * or desc in any case, both after trimming. Null or anything else throws SQLException.
	 */
	private static void checkOrder(String orderBy, String orderDirection)
			throws SQLException {
		if (orderBy == null
				|| !orderBy.trim().matches("[A-Za-z_][A-Za-z0-9_.]*")
				|| orderDirection == null
				|| !(orderDirection.trim().equalsIgnoreCase("asc") || orderDirection
						.trim().equalsIgnoreCase("desc"))) {
			throw new SQLException("Invalid sort order");
		}
	}

	/**
	 * Builds one author per ACL entry whose principal is an owner and has a profile; non-owner
	 * entries and logins without a profile are skipped.
	 */
	public static List<MobileAuthorInfo> getAuthors(String workspaceKey)
			throws Exception {
		List<MobileAuthorInfo> authors = new ArrayList<MobileAuthorInfo>();
		Acl acl = AclFactory.get(StatsDataSource.getDataSource(),
				"'pnsProjectsAcl'", "workspaceKey", StringUtil
						.decode(workspaceKey));
		Enumeration e = acl.entries();
		while (e.hasMoreElements()) {
			AclEntry entry = (AclEntry) e.nextElement();
			if (acl.isOwner(entry.getPrincipal())) {
				Profile profile = Profile.findByLogin(entry
						.getPrincipal().getName());
				if (profile != null) {
					MobileAuthorInfo mai = new MobileAuthorInfo();
					mai.setUserLogin(profile.getLogin());
					mai.setLastName(profile.getLastName());
					mai.setFirstName(profile.getFirstName());
					authors.add(mai);
				}
			}
		}
		return authors;
	}

	public static List<MobileProjectInfo> getProjects(Principal caller,
			String orderBy, String orderDirection, String keyword,
			String userlogin) throws SQLException {
		String baseQuery = StatsDataSource.getSQLProperty(
				"com.obbelio.mobile.MobileUtils", "baseQuery");
		// orderBy must not be null since it is compared here first; "date" becomes "adate " with a
		// trailing space, which passes checkOrder because the check trims.
		if (orderBy.equals("date")) {
			orderBy = "adate ";
		}
		String sql = baseQuery;
		if (keyword != null) {
			sql += StatsDataSource.getSQLProperty(
					"com.obbelio.mobile.MobileUtils", "keywordFilter");
		}
		if (userlogin != null) {
			sql += "and f.userlogin = ?";
		}
		checkOrder(orderBy, orderDirection);
		// Sorting ends with a.workspacekey so all rows of one workspace come out adjacent, which
		// the merge below depends on.
		sql += "order by " + orderBy + " " + orderDirection
				+ ", a.workspacekey";
		log.debug("sql=" + sql);

		List<MobileProjectInfo> mpis = new ArrayList<MobileProjectInfo>();

		Connection connection = StatsDataSource.getDataSource().getConnection();
		try {
			PreparedStatement pstmt = connection.prepareStatement(sql);
			try {
				// set parameters
				int position = 0;
				position++;
				pstmt
						.setString(
								position,
								Role.isUserInRole(caller, "SystemAdministrator") ? "admin"
										: "");
				position++;
				pstmt.setString(position, caller.getName());
				position++;
				pstmt.setString(position, caller.getName());
				// The keyword filter takes two placeholders, both bound to the lower-cased
				// keyword; binding order must match the order the SQL fragments were appended.
				if (keyword != null) {
					position++;
					pstmt.setString(position, keyword.toLowerCase());
					position++;
					pstmt.setString(position, keyword.toLowerCase());
				}
				if (userlogin != null) {
					position++;
					pstmt.setString(position, userlogin);
				}
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					try {
						String workspaceKey = StringUtil.encode(rs
								.getString("workspacekey"));
						MobileAuthorInfo mai = null;
						if (rs.getString("userlogin") != null
								&& !rs.getString("userlogin").isEmpty()) {
							mai = new MobileAuthorInfo();
							mai.setFirstName(rs.getString("firstname"));
							mai.setLastName(rs.getString("lastname"));
							mai.setUserLogin(rs.getString("userlogin"));
						}
						MobileProjectInfo mpi;
						// A row whose encoded key matches the last project only adds its author,
						// so a project with three author rows becomes one entry with three
						// authors.
						if (!mpis.isEmpty()
								&& mpis.get(mpis.size() - 1)
										.getWorkspaceKey()
										.equals(workspaceKey)) {
							mpi = mpis.get(mpis.size() - 1);
						} else {
							mpi = new MobileProjectInfo();
							mpi.setWorkspaceKey(workspaceKey);
							if (rs.getString("title") != null)
								mpi.setTitle(rs.getString("title"));
							else {
								// Without a title, the name of the first .wor file under
								// workspacesHome is used, minus a case-insensitive ".wor" suffix:
								// "Roads.WOR" becomes "Roads".
								String name = WorkspaceUtils.getWorFiles(new File(
										Tools.getString("workspacesHome"), rs
												.getString("workspacekey")))[0]
										.getName();
								if (name.toLowerCase().endsWith(".wor"))
									name = name.substring(0,
											name.length() - ".wor".length());
								mpi.setTitle(name);
							}
							mpi.setDescription(rs.getString("description"));
							mpi.setDate(new Date(rs.getLong("adate")));
							// The timestamp is the first .wor file's modification time; a failure
							// is logged and leaves it unset while the project is still added.
							try {
								mpi
										.setTimestamp(WorkspaceUtils
												.getWorFiles(
														new File(
																Tools
																		.getString("workspacesHome"),
																rs
																		.getString("workspacekey")))[0]
												.lastModified());
							} catch (Exception e) {
								log.error("", e);
							}
							mpis.add(mpi);
						}
						if (mai != null) {
							mpi.getAuthors().add(mai);
						}
					} catch (Exception ex) {
						// A failing row is logged with its encoded key, the rest of that row's
						// work is dropped, and the loop goes on with the next row.
						log
								.error("Error while fetching mobile projects list for workspace : "
										+ StringUtil.encode(rs
												.getString("workspacekey")));
					}
				}
			} finally {
				pstmt.close();
			}
		} finally {
			connection.close();
		}
		return mpis;
	}
}

/*
 * Searches the geobase tables that a user may reach, one root folder at a time. It first loads the
 * root folders with one query, then runs a second query for each root, limited to paths granted to
 * the principal or to the principal's groups. Each table matches on its file name or, failing
 * that, on a metadata value. Matching tables become level-3 hits collected per root, and a root's
 * level-2 header and its hits reach the shared hits list only when at least one table matched. The
 * counters in hitsMetaData are updated along the way.
 */
package com.obbelio.map.server.search;

import com.obbelio.map.db.RootReference;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.security.Group;
import com.obbelio.util.Tools;

import java.io.File;
import java.net.URLEncoder;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeobaseTableSearch extends AbstractSearch{

	private static final Log log = LogFactory.getLog(GeobaseTableSearch.class);
	/**
	 * Used both as the first query parameter and to look up the principal's groups; a null
	 * principal raises an exception, which the outer catch logs.
	 */
	private Principal principal = null;

	public GeobaseTableSearch(Principal principal){
		this.principal = principal;
	}

	/**
	 * Returns true once any root has added hits; on an exception the hits already added stay, and
	 * the current value of found is returned.
	 */
	public boolean search(List hits, HitsMetaData hitsMetaData){

		boolean rootMatched = false;
		boolean found = false;

		ResourceBundle rb = Tools.getBundle(hitsMetaData.locale);

		try{

			Connection db = StatsDataSource.getDataSource().getConnection();
			try{

			String escapeS = StatsDataSource.getSQLProperty(this, "escape");
			// Any value other than exactly "true" turns escaping off.
			boolean escape = (escapeS.equals("true") ? true : false);

			String sql = StatsDataSource.getSQLProperty(this, "search.user");

			Statement stmt = db.createStatement();
			ResultSet rsDir = stmt.executeQuery(sql);

			HashMap rootDirs = new HashMap();
			// The TreeSet visits roots in description order; rootDirs maps description (column 2)
			// to directory (column 1), so a duplicate description keeps the last directory read.
			Set rootDirsDesc = new TreeSet();

			while(rsDir.next()){
				rootDirs.put(rsDir.getString(2), rsDir.getString(1));
				rootDirsDesc.add(rsDir.getString(2));
			}

			rsDir.close();
			stmt.close();

			for(Iterator it2 = rootDirsDesc.iterator(); it2.hasNext();){

				List list = new LinkedList();
				File parentFolder = null;

				String rooDirDescription = it2.next().toString();
				String rootDir = (String) rootDirs.get(rooDirDescription);

				// The first placeholder is for the user name, then one is added per group; with
				// two groups the list becomes "?,?,?" once the trailing comma is cut.
				String principalsList = "?,";

				RootReference rootReference = RootReference.get(rootDir);
				Group[] groups = Group.findByMembersLogin(principal.getName());

				for(int i = 0; i < groups.length; i++)
					principalsList += ("?" + ",");
				if(principalsList.endsWith(","))
					principalsList = principalsList.substring(0, principalsList.length() - 1);

				// MessageFormat puts the placeholder list into the configured SQL where {0}
				// appears.
				sql = new MessageFormat(StatsDataSource.getSQLProperty(this, "search.group"))
						.format(new Object[] { principalsList });

				PreparedStatement pstmt = db.prepareStatement(sql);

				try{

					pstmt.setString(1, principal.getName());
					for(int i = 0; i < groups.length; i++)
					{
					    pstmt.setString(i + 2, groups[i].getName());
					}

					// The root prefix takes the last index: with two groups the user is 1, the
					// groups are 2 and 3, and the prefix is 4.
					pstmt.setString(groups.length + 2, (escape ? escape(rootDir) : rootDir)
							+ StatsDataSource.getSQLProperty(this, "search.specialChar"));

					ResultSet rs = pstmt.executeQuery();
					while(rs.next())
					{
						String path = rs.getString("pathName");
						// Only paths that exist and are not directories are searched.
						if(!new File(path).isDirectory() && new File(path).exists())
						{
							parentFolder = new File(path).getParentFile();
							String fileName = path.substring(path.lastIndexOf(""
									+ File.separatorChar) + 1, path.length());
							String fileFolder = path.substring(0, path.lastIndexOf(""
									+ File.separatorChar));

							String url = "/ui/base/pub/geobase/TableMetadata.do?" + "root="	+ URLEncoder.encode(rooDirDescription, "utf-8")
									+ "&folder=" + URLEncoder.encode(rootReference.getRootRelativePathString(parentFolder.getCanonicalPath()), "utf-8")
									+ "&params=" + URLEncoder.encode(rootReference.getRootRelativePathString(path), "utf-8");

							// The name is lowercased but the expression is not, so the match
							// ignores case only for a lowercase expression.
							if(fileName.toLowerCase().indexOf(hitsMetaData.expression) != -1){

								log.debug("parentFolder.getCanonicalPath() : " +
										parentFolder.getCanonicalPath() + ";" +  rootReference.getPathName());

								list.add(createHit(rb.getString("search.geobase.table") + " : " +
										rootReference.getRootRelativePathString(path), url,	LEVEL_3));
								hitsMetaData.numberOfElements++;
								rootMatched = true;
							}else{
								MapInfoTable mit = new MapInfoTable();
								File file = new File(path);
								String value;

								if(file.exists())
									mit.open(file);
								String[][] kvps = mit.getMetadata().getOrderedKeyValuePairs();

								for(int i = 0; i < kvps.length; i++){
									value = kvps[i][1];

									if(value.toLowerCase().indexOf(hitsMetaData.expression)!= -1){

										list.add(createHit(rb.getString("search.geobase.table") + " : " +
												rootReference.getRootRelativePathString(path), url, LEVEL_3));
										hitsMetaData.numberOfElements++;
										rootMatched = true;
										// Stops at the first matching value so a table gives at
										// most one hit.
										break;
									}
								}
							}
						}
					}
					rs.close();
				}finally{
					pstmt.close();
				}

				// The root header (level 2) precedes its tables and is added only when this root
				// matched. rootMatched is reset so the next root starts clean.
				if(rootMatched)
				{
					hits.add(createHit(rooDirDescription,
							"/ui/base/geobase/ShowFolderService.jsp?root="
									+ URLEncoder.encode(rooDirDescription, "utf-8") + "&folder=", LEVEL_2));
					hitsMetaData.numberOfSections++;
					hits.addAll(list);
					rootMatched = false;
					found = true;
				}
			}
			}finally{
			try{
				// Close errors are ignored so they cannot hide the search result.
				db.close();
			}catch(Exception e) { }
			}

		}catch(Exception e){
			log.error("Error while searching Geobase", e);
		}

		return found;
	}

	/**
	 * Puts two backslashes after every non-empty piece between backslashes, e.g. "C:\maps" becomes
	 * "C:\\maps\\"; runs of backslashes are collapsed, since StringTokenizer skips empty tokens.
	 */
	public String escape(String s)
	{
		if(s.indexOf("\\") == -1)
			return s;
		StringBuffer sb = new StringBuffer(s.length());
		for(StringTokenizer st = new StringTokenizer(s, "\\", false); st.hasMoreTokens();)
		{
			sb.append(st.nextToken());
			sb.append("\\\\");
		}
		return sb.toString();
	}
}

/*
 * Reads and deletes a workspace's attachment records using SQL text that StatsDataSource looks up
 * by key, opening a fresh connection for each call. Callers set the workspace key, which is
 * decoded through StringUtil, and for a single delete also set the id, before calling any query
 * method. The key fills the first parameter of the select, count, delete and deleteAll queries.
 * Errors raised inside each method's try block are logged and swallowed, so callers get an empty
 * array, null, zero or false instead of an exception.
 */
package com.obbelio.map.edit.attachments;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ViewAttachmentsCommand {
	private static Log log = LogFactory.getLog(ViewAttachmentsCommand.class);
	/**
	 * Stays null until setWorkspaceKey is called.
	 */
	private String workspaceKey = null;
	/**
	 * Stays -1 until setId is called; only deleteAttachment reads it, as the second query
	 * parameter.
	 */
	private int id = -1;

	public void setWorkspaceKey(String encodedWorkspaceKey) {
		this.workspaceKey = StringUtil.decode(encodedWorkspaceKey);
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return All the attachments of a workspace.
	 * @throws SQLException
	 */
	public Attachment[] getAttachments() throws SQLException {
		// The connection is opened outside the try, so a pool failure reaches the caller as
		// SQLException, while a query error is only logged and leaves the empty array.
		Connection db = StatsDataSource.getDataSource().getConnection();
		Attachment[] attachments = new Attachment[0];
		Attachment attachment = null;
		ArrayList arrayList = new ArrayList();
		int typeId = 0;

		try {
			String sql = StatsDataSource.getSQLProperty(
					"com.obbelio.map.edit.attachments.ViewAttachmentsCommand",
					"select");
			PreparedStatement pstmt = db.prepareStatement(sql);

			try {
				pstmt.setString(1, workspaceKey);

				ResultSet rs = pstmt.executeQuery();

				while (rs.next()) {
					attachment = new Attachment();
					attachment.setId(rs.getInt("id"));
					attachment.setWorkspaceKey(rs.getString("workspaceKey"));
					attachment.setName(rs.getString("name"));
					attachment.setPublicationDate(rs.getDate("publishedDate"));
					attachment.setSize(rs.getInt("size"));
					attachment.setTypeId(rs.getInt("typeId"));
					attachment.setMimeType(rs.getString("mimeType"));
					attachment.setIconeURL(rs.getString("iconeURL"));
					attachment.setFileName(rs.getString("fileName"));

					arrayList.add(attachment);
				}

				// Copies the untyped list into a typed array; with no rows the result is a
				// zero-length array, never null.
				attachments = new Attachment[arrayList.size()];

				for (int i = 0; i < arrayList.size(); i++) {
					attachments[i] = (Attachment) arrayList.get(i);
				}
			} finally {
				pstmt.close();
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			db.close();
		}

		return attachments;
	}

	/**
	 * @return The attachment with the given identifier.
	 * @throws SQLException
	 */
	public Attachment getAttachment(int attachmentId) throws SQLException {
		Connection db = StatsDataSource.getDataSource().getConnection();
		Attachment attachment = null;

		try {
			String sql = StatsDataSource
					.getSQLProperty(
							"com.obbelio.map.edit.attachments.ViewAttachmentsCommand",
							"selectAttachment");
			PreparedStatement pstmt = db.prepareStatement(sql);

			try {
				pstmt.setInt(1, attachmentId);

				ResultSet rs = pstmt.executeQuery();

				// Each row replaces the previous object, so if several rows match, the last one is
				// returned; with no match the method returns null.
				while (rs.next()) {
					attachment = new Attachment();
					attachment.setId(rs.getInt("id"));
					attachment.setWorkspaceKey(rs.getString("workspaceKey"));
					attachment.setName(rs.getString("name"));
					attachment.setPublicationDate(rs.getDate("publishedDate"));
					attachment.setSize(rs.getInt("size"));
					attachment.setTypeId(rs.getInt("typeId"));
					attachment.setMimeType(rs.getString("mimeType"));
					attachment.setIconeURL(rs.getString("iconeURL"));
					attachment.setFileName(rs.getString("fileName"));
				}
			} finally {
				pstmt.close();
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			db.close();
		}

		return attachment;
	}

	public ArrayList getWorkspacesWithAttachments() {
		ArrayList workspaceKeys = new ArrayList();
		Connection db = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			String sql = StatsDataSource.getSQLProperty(
					"com.obbelio.map.edit.attachments.ViewAttachmentsCommand",
					"selectWorkspace");
			db = StatsDataSource.getDataSource().getConnection();
			stmt = db.createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				workspaceKeys.add(rs.getString("workspaceKey"));
			}
		} catch (Exception e) {
			log.error("", e);
		} finally {
			// If an earlier step failed, stmt or db can still be null here; the empty catches
			// absorb the resulting exception and the keys read so far are returned.
			try {
				stmt.close();
			} catch (Exception e) {
			}

			try {
				db.close();
			} catch (Exception e) {
			}
		}

		return workspaceKeys;
	}

	/**
	 * @return true if the deletion of the attachment succeeded else false.
	 */
	public boolean deleteAttachment() {
		// Starts true and is cleared only in the outer catch, so a delete that matches no row
		// still reports success.
		boolean done = true;
		Connection db = null;

		try {
			String sql = StatsDataSource.getSQLProperty(
					"com.obbelio.map.edit.attachments.ViewAttachmentsCommand",
					"delete");
			db = StatsDataSource.getDataSource().getConnection();
			PreparedStatement pstmt = db.prepareStatement(sql);

			try {
				pstmt.setString(1, workspaceKey);
				// Binds the workspace key first and the id second, in the order the "delete" SQL's
				// placeholders expect.
				pstmt.setInt(2, id);
				pstmt.execute();
			} finally {
				pstmt.close();
			}
		} catch (Exception e) {
			done = false;
			log.error("", e);
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}

		return done;
	}

	/**
	 * @return The number of attachments belonging to a workspace.
	 * @throws SQLException
	 */
	public int getNumberOfAttachments() throws SQLException {
		int nbrAttachments = 0;
		Connection db = null;
		Statement stmt = null;
		// Looked up before the try, so a failure here propagates to the caller rather than being
		// logged.
		String sql = StatsDataSource.getSQLProperty(
				"com.obbelio.map.edit.attachments.ViewAttachmentsCommand",
				"count");

		try {
			db = StatsDataSource.getDataSource().getConnection();

			PreparedStatement pstmt = db.prepareStatement(sql);
			// Kept in the outer variable so the finally block can close the prepared statement.
			stmt = pstmt;
			pstmt.setString(1, workspaceKey);

			ResultSet rs = pstmt.executeQuery();
			// A count query yields one row; if none came back, getInt throws, the error is logged
			// and 0 is returned.
			rs.next();
			nbrAttachments = rs.getInt(1);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {
			}

			try {
				db.close();
			} catch (Exception e) {
			}
		}

		return nbrAttachments;
	}

	/**
	 * Delete all attachments of a workspace.
	 * 
	 * @return true if all the Attachments could be deleted from the Workspace
	 *         else false.
	 */
	public boolean deleteAllAttachments() {
		boolean done = true;
		Connection db = null;

		try {
			String sql = StatsDataSource
					.getSQLProperty(
							"com.obbelio.map.edit.attachments.ViewAttachmentsCommand",
							"deleteAll");
			db = StatsDataSource.getDataSource().getConnection();
			PreparedStatement pstmt = db.prepareStatement(sql);

			try {
				// Removes every attachment of the workspace in one statement; true means no
				// exception was raised, not that any rows existed.
				pstmt.setString(1, workspaceKey);
				pstmt.execute();
			} finally {
				pstmt.close();
			}
		} catch (Exception e) {
			done = false;
			log.error("", e);
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}

		return done;
	}
}

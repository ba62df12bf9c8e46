/*
 * Stores an attachment's content and metadata through plain JDBC, binding the file content as a
 * binary stream in the same statement as the other columns. Both methods use a connection supplied
 * by the caller and neither commits nor closes it, so transaction handling stays with the caller.
 * Only the prepared statement is closed here.
 */
package com.obbelio.map.edit.attachments;

import com.obbelio.map.db.StatsDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of {@link AddAttachmentCommand}
 */
public class DefaultAddAttachmentCommand implements AddAttachmentCommand {

	private static final Log log = LogFactory
			.getLog(DefaultAddAttachmentCommand.class);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addAttachment(Connection db, String projectID,
			InputStream stream, int streamLength, String name,
			Date publishedDate, String fileName, String charset, int size,
			int type) throws SQLException {

		// The insert text is looked up under the AddAttachmentsAction key. It must take eight
		// parameters in the bound order: project, content, name, date, file name, charset, size,
		// type.
		String sql = StatsDataSource
				.getSQLProperty(
						"com.obbelio.map.edit.attachments.AddAttachmentsAction",
						"insert");
		log.debug("addAttachment sql: " + sql);
		PreparedStatement pstmt = db.prepareStatement(sql);
		try {
			pstmt.setString(1, projectID);
			// streamLength tells the driver how many bytes to read from stream. The stream is not
			// closed here, so the caller still owns it.
			pstmt.setBinaryStream(2, stream, streamLength);
			pstmt.setString(3, name);
			pstmt.setDate(4, publishedDate);
			pstmt.setString(5, fileName);
			pstmt.setString(6, charset);
			pstmt.setInt(7, size);
			pstmt.setInt(8, type);
			pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateAttachment(Connection db, int idDocument,
			InputStream stream, int streamLength, String name,
			Date publishedDate, String fileName, String charset, int size,
			int type) throws SQLException, IOException {

		String sql = StatsDataSource
				.getSQLProperty(
						"com.obbelio.map.edit.attachments.AddAttachmentsAction",
						"update");
		PreparedStatement pstmt = db.prepareStatement(sql);
		try {
			pstmt.setBinaryStream(1, stream, streamLength);
			pstmt.setString(2, name);
			pstmt.setDate(3, publishedDate);
			pstmt.setString(4, charset);
			pstmt.setInt(5, size);
			pstmt.setInt(6, type);
			pstmt.setString(7, fileName);
			// The document id is bound last, as the eighth parameter, after the content and the
			// six metadata values.
			pstmt.setInt(8, idDocument);
			pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}

	}

}

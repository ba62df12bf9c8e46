/*
 * Stores an attachment on Oracle in two steps on one connection supplied by the caller. First the
 * metadata row is written without content. Then the row is selected for update and its BLOB column
 * is filled by copying the input stream in chunks through the BLOB's own output stream.
 * addAttachment takes a new id from a sequence query, so the insert and the later select refer to
 * the same row; updateAttachment reuses the given id. Nothing here commits or closes the
 * connection; that stays with the caller.
 */
package com.obbelio.map.edit.attachments;

import com.obbelio.map.db.StatsDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.BLOB;

/**
 * Oracle implementation of {@link AddAttachmentCommand}
 */
public class OracleAddAttachmentCommand implements AddAttachmentCommand {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addAttachment(Connection db, String projectID,
			InputStream stream, int streamLength, String name,
			Date publishedDate, String fileName, String charset, int size,
			int type) throws SQLException, IOException {
		String sql;
	    int id;
        // The sequence query must return the next id in its first column. An empty result aborts
        // with an unchecked exception before anything is inserted.
        sql = StatsDataSource.getSQLProperty("com.obbelio.map.edit.attachments.AddAttachmentsAction", "selectSequenceVal");
        Statement stmt=db.createStatement();
        try {
	        ResultSet rs = stmt.executeQuery(sql);   
	        if ( rs.next() ) {
	            id = rs.getInt(1);
	        } else {
	            throw new RuntimeException();
	        }
		} finally {
			stmt.close();
		}
			
		// The insert binds no content. The select for update below must then return a BLOB in its
		// first column for this id.
		sql = StatsDataSource.getSQLProperty("com.obbelio.map.edit.attachments.AddAttachmentsAction", "insert");
		PreparedStatement pstmt = db.prepareStatement(sql);
		try {
			pstmt.setInt(1, id);
			pstmt.setString(2, projectID);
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

        //put stream
        sql = StatsDataSource.getSQLProperty("com.obbelio.map.edit.attachments.AddAttachmentsAction", "selectForUpdate");
        pstmt = db.prepareStatement(sql);
        try {
            pstmt.setInt(1, id);
            ResultSet rs = pstmt.executeQuery();         
            if ( rs.next() ) {
                // Casting to oracle.sql.BLOB ties this code to the Oracle driver. The copy buffer
                // takes the BLOB's own chunk size.
                BLOB blob = (BLOB) rs.getObject(1);
                OutputStream outstream = blob.getBinaryOutputStream();
                try {
                    byte[] chunk = new byte[blob.getChunkSize()];
                    int bytesRead = -1;
                    // Bytes are copied until read returns -1, and streamLength is not used, so the
                    // stored length is whatever the stream yields. The input stream is closed only
                    // when copying finishes without error, while the BLOB stream is always closed.
                    while ((bytesRead = stream.read(chunk)) != -1 ) {
                        outstream.write(chunk, 0, bytesRead);
                    }                
                    stream.close();
                } finally {
                    outstream.close();
                }
            } else {
                // No row for the id aborts with an unchecked exception after the metadata insert
                // has already run; undoing it is left to the caller's transaction handling.
                throw new RuntimeException();
            }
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

		// Unlike the default variant, this update SQL takes seven parameters and no content. The
		// content is replaced through the BLOB afterwards using the same idDocument.
		String sql = StatsDataSource.getSQLProperty("com.obbelio.map.edit.attachments.AddAttachmentsAction", "update");
		PreparedStatement pstmt = db.prepareStatement(sql);
		try {
			pstmt.setString(1, name);
			pstmt.setDate(2, publishedDate);
			pstmt.setString(3, charset);
			pstmt.setInt(4, size);
			pstmt.setInt(5, type);
			pstmt.setString(6, fileName);
			pstmt.setInt(7, idDocument);
			pstmt.executeUpdate();
		} finally {
			pstmt.close();
		}

        //put stream
        sql = StatsDataSource.getSQLProperty("com.obbelio.map.edit.attachments.AddAttachmentsAction", "selectForUpdate");
        pstmt = db.prepareStatement(sql);
        try {
            pstmt.setInt(1, idDocument);
            ResultSet rs = pstmt.executeQuery();         
            if ( rs.next() ) {
                BLOB blob = (BLOB) rs.getObject(1);
                OutputStream outstream = blob.getBinaryOutputStream();
                try {
                    byte[] chunk = new byte[blob.getChunkSize()];
                    int bytesRead = -1;
                    while ((bytesRead = stream.read(chunk)) != -1 ) {
                        outstream.write(chunk, 0, bytesRead);
                    }                
                    stream.close();
                } finally {
                    outstream.close();
                }
            } else {
                throw new RuntimeException();
            }
        } finally {
            pstmt.close();
        }		
	}
}

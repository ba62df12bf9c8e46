/*
 * Is the database-specific write step for attachments. AddAttachmentsAction reads the implementing
 * class name from a SQL property and creates it reflectively. It calls a method here with
 * auto-commit off, then commits or rolls back itself.
 */
package com.obbelio.map.edit.attachments;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

/**
 * Command used by AddAttachmentsAction to handle JDBC specific enviroment requests.
 */
 
public interface AddAttachmentCommand {
    /**
     * Stores a new attachment under a workspace key. Links arrive as the URL text's bytes and
     * files as the upload stream.
     */
    public void addAttachment(
       Connection db,  
       String workspaceKey,
       InputStream stream,
       int streamLength,
       String name,
       Date publishedDate,
       String fileName,
       String charset,
       int size,
       int typeId) throws SQLException, IOException;
    
    /**
     * Takes the same data but overwrites the existing attachment with the given id.
     */
    public void updateAttachment(
    	Connection db,  
    	int id,
        InputStream stream,
        int streamLength,
        String name,
        Date publishedDate,
        String fileName,
        String charset,
        int size,
        int typeId) throws SQLException, IOException;
}

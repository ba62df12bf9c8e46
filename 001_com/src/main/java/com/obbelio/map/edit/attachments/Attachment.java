package com.obbelio.map.edit.attachments;

import com.obbelio.map.db.StatsDataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents an attachment (document)
 */
public class Attachment {
    private static Log log = LogFactory.getLog(Attachment.class);
    private int id = -1;
    private String name = null;
    private String iconeURL = null;
    private String decodedWorkspaceKey = null;
    private int size = 0;
    private java.sql.Date publicationDate = null;
    private int typeId = 0;
    private String mimeType = null;
    private String fileName = null;

    /**
     * Default constructor
     */
    public Attachment() {
    }

    /**
     * Attachment constructor. Sets all the attachment properties
     * with the values of the parameters
     * @param id document id
     * @param decodedWorkspaceKey project key
     * @param nom document name
     * @param iconeURL document icon
     * @param taille document size
     * @param publicationDate publication date
     * @param typeId document type (1 - url)
     * @param mimeType could be null
     * @param fileName document file name
     */
    public Attachment(int id, String decodedWorkspaceKey, String nom,
			String iconeURL, int taille, java.sql.Date publicationDate, int typeId,
			String mimeType, String fileName) {
    	this.decodedWorkspaceKey = decodedWorkspaceKey;
		this.id = id;
		this.name = nom;
        this.iconeURL = iconeURL;
        this.size = taille;
        this.publicationDate = publicationDate;
        this.typeId = typeId;
        this.mimeType = mimeType;
        this.fileName = fileName;
	}
   
    /** 
     * Write attachment to stream. Gets data from DB.
     * Reads the stream field of the attachment row.
     * Writes the corresponding stream to {@code OutputStream os}.
     * @param os Stream to write into
     */
    public void writeAttachmentToStream(OutputStream os) throws Exception {
        Connection db = StatsDataSource.getDataSource().getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = StatsDataSource.getSQLProperty("com.obbelio.map.edit.attachments.Attachment", "select");
        try {
            pstmt = db.prepareStatement(sql);
            pstmt.setInt(1, this.id);
            rs = pstmt.executeQuery();
            int bytesRead = 0;
            byte[] bufferArray =  new byte[1024];
            if(rs.next() ){
                    InputStream is = rs.getBinaryStream("stream");
                    try {
                        while( (bytesRead = is.read(bufferArray)) >= 0 ){
                             if (bytesRead != 0)
                                 os.write(bufferArray, 0, bytesRead);
                             else
                                 Thread.sleep(100);
                        }
                    } finally {
                          is.close();
                    }
            }
            else {     
                    throw new RuntimeException();
            }
        } catch (Exception ex) {
            log.error("", ex);
            throw ex;
        } finally {
            if (pstmt != null)
                pstmt.close();
            if (db != null)
                db.close();
        }
    }

    public String getWorkspaceKey() {
        return this.decodedWorkspaceKey;
    }
    public String getIconeURL() {
        return this.iconeURL;
    }
    public String getName() {
        return this.name;
    }
    public int getSize() {
        return this.size;
    }
    public java.sql.Date getPublicationDate() {
        return this.publicationDate;
    }
    public int getId() {
        return this.id;
    }
    public int getTypeId() {
        return this.typeId;
    }
    public String getMimeType() {
        return this.mimeType;
    }
    public String getFileName() {
        return this.fileName;
    }

    public void setWorkspaceKey(String decodedWorkspaceKey) {
        this.decodedWorkspaceKey = decodedWorkspaceKey;
    }
    public void setName(String name) {
        this.name = name;
    }
    public void setId(int id) {
        this.id = id;
    }
    public void setIconeURL(String iconeURL) {
        this.iconeURL = iconeURL;
    }
    public void setSize(int size) {
        this.size = size;
    }
    public void setPublicationDate(java.sql.Date publicationDate) {
        this.publicationDate = publicationDate;
    }
    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

   
}

package com.obbelio.map.tools.exportkml.server;

import java.util.Date;

/**
 * An image kept in the image repository: its key, its bytes and when it was stored.
 */
public class ImageBytes {

	private String imageId;
	private byte[] bytesArray;
	private Date creationDate;

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public byte[] getBytesArray() {
		return bytesArray;
	}

	public void setBytesArray(byte[] bytesArray) {
		this.bytesArray = bytesArray;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
}

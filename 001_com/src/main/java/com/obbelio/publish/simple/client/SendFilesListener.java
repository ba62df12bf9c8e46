/*
 * Adds progress callbacks for the current file name and byte counts.
 */
package com.obbelio.publish.simple.client;

public interface SendFilesListener extends ActionListener
{
	void setCurrentFileName(String filename);

	void update(long currentLength, long totalLength);
}

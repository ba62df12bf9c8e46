/*
 * Returns the localized verifyImageReprojection message when some line of the workspace file,
 * after trimming and lowercasing, begins with "image reprojection"; otherwise, or if reading
 * fails, it returns null.
 */
package com.obbelio.map.publisher.client.verify;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyImageReprojection extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyImageReprojection.class);

	/*
	 * Verifies that no "Image Reprojection" statement exists within the workspace
	 */
	@Override
	public String verify()  {
		try {
			BufferedReader br = new BufferedReader(new FileReader(workspaceFile));
			try {
				String line = null;
				while((line = br.readLine()) != null) {
					// Matching is at the start of the line only, so "Set Image Reprojection" would
					// not count, while "  IMAGE REPROJECTION" would.
					if (line.trim().toLowerCase().startsWith("image reprojection")) {
						ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);					
						return verifyConfig.getString("verifyImageReprojection.message");
					}
					
				}
	
			} finally {
				br.close();
			}
		} catch (Exception e) {log.error("Unable to verify",e);}
		
		return null;
	}
}

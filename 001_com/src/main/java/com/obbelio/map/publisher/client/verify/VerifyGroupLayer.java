/*
 * Reads the workspace file line by line and returns the localized verifyGroupLayer message as soon
 * as any line contains "GroupLayer(" anywhere in it. It returns null when no line does or when the
 * file cannot be read, logging the error in that case.
 */
package com.obbelio.map.publisher.client.verify;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyGroupLayer extends AbstractClientVerify {
	private static Log log = LogFactory.getLog(VerifyGroupLayer.class);
	
	public static final Pattern groupLayerPattern = Pattern.compile("GroupLayer\\(");
	
	/*
	 * Verifies that No GroupLayer exists within the workspace
	 */
	@Override
	public String verify()  {
		try {
			BufferedReader br = new BufferedReader(new FileReader(workspaceFile));
			try {
				String line = null;
				while((line = br.readLine()) != null) {
					Matcher m = groupLayerPattern.matcher(line);
					
					if (m.find()) {
						ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);					
						return verifyConfig.getString("verifyGroupLayer.message");
					}
					
				}
	
			} finally {
				// Runs on the early return too, so the reader is closed whether or not a match was
				// found.
				br.close();
			}
		} catch (Exception e) {log.error("Unable to verify",e);}
		
		return null;
	}
}

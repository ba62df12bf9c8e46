/*
 * Reads a workspace's evaluator properties file and checks it for listed parser errors.
 * getPropertiesFile finds the file from the workspacesHome setting and the decoded workspace key.
 * parserExceptionExist and nbrParserException both load that file and split its comma-separated
 * parserErrorList into ids. They compare each id's ".name" entry with a class name: the first
 * stops at the first match, the second counts every match.
 */
package com.obbelio.map.eval.server;

import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EvalUtil {

  private static Log log = LogFactory.getLog(EvalUtil.class);

  /**
   * Check if there is a the type of Exception in the list
   * @param workspaceKey 
   * @param exception the exception class name
   * @return true if the Exception exist
   */	
  public boolean parserExceptionExist(final String workspaceKey,final String exception) {
    try {
      Properties properties = new Properties();
      String temp = "";		
      properties=getPropertiesFile(workspaceKey);
      if (properties == null) return false;
      temp = properties.getProperty("parserErrorList");
      if (temp == null) return false;
      // Empty tokens are skipped, so a trailing comma adds nothing. Example: with parserErrorList
      // "a,b" and b.name equal to the class name in any letter case, the loop returns true on the
      // second id.
      StringTokenizer stk = new StringTokenizer(temp,",");
      while (stk.hasMoreTokens()) {
        if (exception.equalsIgnoreCase(properties.getProperty(stk.nextToken()+".name"))) return true;
      }
    } catch (Exception e) {}
    // Any exception is swallowed, so a failure reads as false, the same as an absent entry.
    return false;
  }

  /**
   * Get the number of type of error
   * @param workspaceKey 
   * @param exception the exception class name
   * @return number of exception if the list is not empty and 0 is he is empty or don't exist
   */
  public int nbrParserException(final String workspaceKey,final String exception) {
    try {
      Properties properties = new Properties();
      String temp = "";
      StringTokenizer stk = null;
      int nbrExc = 0;
      properties=getPropertiesFile(workspaceKey);		
      temp = properties.getProperty("parserErrorList");
      // If parserErrorList is absent, temp is null and the tokenizer constructor throws; the catch
      // turns that into 0.
      stk = new StringTokenizer(temp,",");
      while (stk.hasMoreTokens()) {
        // Every matching id counts. Example: ids a, b and c, two of whose .name entries equal the
        // class name, give 2.
        if (exception.equalsIgnoreCase(properties.getProperty(stk.nextToken()+".name"))) nbrExc++;
      }
      return nbrExc; 
    } catch (Exception e) {
      return 0;
    }
  }	

  public Properties getPropertiesFile(Workspace workspace) {
    return getPropertiesFile(workspace.getKey());
  }

  /**
   * Returns a Properties object even when workspacesHome/<decoded
   * key>/workspace.evaluator.properties does not exist (it is then empty) or fails to load (it
   * keeps whatever load read first).
   */
  public Properties getPropertiesFile(String workspaceKey) {
    InputStream is = null;
    Properties properties = new Properties();
    properties = new Properties();
    File file = new File(Tools.getString("workspacesHome"), StringUtil.decode(workspaceKey)
       	 +File.separator+"workspace.evaluator.properties");
    if (file.exists()) {	
      try {			
        is = new FileInputStream(file);
        properties.load(is);		
      } catch (IOException e) {
        return properties;
      } finally {
        // The stream is closed whether or not load succeeded, and a failure to close is ignored.
        if (is!=null) 
          try {is.close();} catch (IOException e) {}
      }		
    }		
    return properties;
  }

  /**
   * Logs the UTF-8 URL encoding of a fixed sample style string at debug level.
   */
  public static void main(String[] args)
      throws UnsupportedEncodingException {
    String s = "(rendition=\"<Style><rendition><style symbol-mode=\\\"image\\\" transform=\\\"matrix(1.0 0.0 0.0 1.0 0.0 0.0 )\\\" symbol-opacity=\\\"1.0\\\"><image href=\\\"http://www.maps.example/app/ui/custom/mj/palais.gif\\\" /></style></rendition></Style>\")";
    log.debug(URLEncoder.encode(s,"utf-8"));
  }
}

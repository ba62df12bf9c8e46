package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.Workspace;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractClientVerify implements ClientVerify {

  /** Existing applet. */
  protected Applet applet = null;

  /**
   * @param applet the applet to set
   */
  @Override
  public void setApplet(Applet applet) {
    this.applet = applet;
  }

  /** Workspace being published. */
  protected Workspace workspace = null;

  /** File being published. */
  protected File workspaceFile = null;

  /** Current Locale. */
  protected Locale locale = null;

  /** Updated workspace key. */
  protected String workspaceUpdated = null;

  /** Verify configuration. */
  protected ResourceBundle verifyConfig;

  /**
   * @param verifyConfig the verify configuration to set.
   */
  @Override
  public void setVerifyConfig(ResourceBundle verifyConfig) {
    this.verifyConfig = verifyConfig;
  }

  /**
   * @param workspaceUpdated the updated workspace key.
   */
  @Override
  public void setWorkspaceUpdated(String workspaceUpdated) {
    this.workspaceUpdated = workspaceUpdated;
  }

  /**
   * @param locale the locale to set
   */
  @Override
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * @param workspace the workspace to set
   */
  @Override
  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  /**
   * @param workspaceFile the workspaceFile to set
   */
  @Override
  public void setWorkspaceFile(File workspaceFile) {
    this.workspaceFile = workspaceFile;
  }

  /**
   * The URL is resolved against the applet's document base. Response lines are joined with no
   * separator, so line breaks are lost.
   */
  protected String requestServerUrl(String urlString) throws Exception {
    URL url = new URL(applet.getDocumentBase(), urlString);

    URLConnection urlConnection = url.openConnection();
    urlConnection.setDoInput(true);
    urlConnection.setDoOutput(false);
    // Caching is off so every verification reaches the server.
    urlConnection.setUseCaches(false);

    BufferedReader br = null;
    StringBuffer result = new StringBuffer();
    try {
      br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF8"));
      String line = null;
      while ((line = br.readLine()) != null) {
        result.append(line);
      }
    } catch (Exception e1) {
      Log log = LogFactory.getLog(getClass());
      log.error("Exception while reading request result", e1);
    } finally {
      if (br != null) {
        br.close();
      }
    }

    return result.toString();
  }

}

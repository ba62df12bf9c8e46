package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.Workspace;

import java.applet.Applet;
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * ClientVerify.
 * Need to verify different things on the client
 * side.
 */
public interface ClientVerify {

  /**
   * Set the updated workspaceKey. (null by default).
   * The workspaceUpdated need to be set only if the publication
   * is an update of an already published workspace.
   * @param workspaceUpdated the updated workspace key.
   */
  void setWorkspaceUpdated(String workspaceUpdated);

  /**
   * Set the workspace.
   * @param workspace the workspace.
   */
  void setWorkspace(Workspace workspace);

  /**
   * Set the workspace file.
   * @param workspaceFile current workspace.
   */
  void setWorkspaceFile(File workspaceFile);

  /**
   * Verify something.
   * @return a warning message if a warning message should be shown to the user, <code>null</code> else.
   */
  String verify();

  /**
   * Set the applet that this class can use.
   * @param applet the applet.
   */
  void setApplet(Applet applet);

  /**
   * Current Locale.
   * 
   * @param locale current locale.
   */
  void setLocale(Locale locale);

  /**
   * Sets the current configuration to use.
   * 
   * @param verifyConfig the configuration to use.
   */
  void setVerifyConfig(ResourceBundle verifyConfig);
}

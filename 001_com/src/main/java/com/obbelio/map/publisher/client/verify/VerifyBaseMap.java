/*
 * Checks an updated workspace against the tiled background types stored on the server and returns
 * a localized warning when that background's projection check fails. It fetches verifyBaseMap.do
 * for the updated key and tests the response for the type marker text. New publications, empty
 * responses and failed requests all return null.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.publisher.SimpleWorkspaceUtils;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * VerifyBaseMap.
 * <br><br>
 * Need to verify if the projection used for the workspace
 * is tileable because the background will use a tiled background (OSM or Google).
 * If the projection is not tileable, we don't load any background.
 *
 */
public class VerifyBaseMap extends AbstractClientVerify {

  /**
   * Logger for this class.
   */
  private static Log log = LogFactory.getLog(VerifyBaseMap.class);

  /**
   * URL of the servlet.
   */
  private static final String URL_STRING = "verifyBaseMap.do?workspaceKey=";

  /**
   * {@inheritDoc}
   *
   * @see com.obbelio.map.publisher.client.verify.ClientVerify#verify()
   */
  @Override
  public String verify() {

    log.debug("Verifying the Google and OSM Background");
    boolean removeGoogle = false;
    boolean removeGoogleEarth = false;
    boolean removeOsm = false;
    boolean removeBing = false;
    boolean removeGeogratis = false;

    try {
      log.debug("updatedWorkspaceKey=" + workspaceUpdated);
      // Nothing is checked for a first publication, because the server lookup needs the key of the
      // workspace being updated.
      if (workspaceUpdated != null) {
        String result = requestServerUrl(URL_STRING + workspaceUpdated);
        if (result == null || "".equals(result.toString())) {
          return null;
        }

        // The else-if chain tests only the first marker found in this order, so a response holding
        // both googleTypeExists and osmTypeExists checks only the Google rule.
        if (result.contains("googleTypeExists")) {
          if (!SimpleWorkspaceUtils.verifyRasterProjections(workspace)) {
            removeGoogle = true;
          }
        } else if (result.contains("googleEarthTypeExists")) {
          // Google Earth has its own projection check; all the other types share
          // verifyRasterProjections.
          if (!SimpleWorkspaceUtils.verifyEarthRasterProjections(workspace)) {
            removeGoogleEarth = true;
          }
        } else if (result.contains("osmTypeExists")) {
          if (!SimpleWorkspaceUtils.verifyRasterProjections(workspace)) {
            removeOsm = true;
          }
        } else if (result.contains("bingTypeExists")) {
          if (!SimpleWorkspaceUtils.verifyRasterProjections(workspace)) {
            removeBing = true;
          }
        } else if (result.contains("geogratisTypeExists")) {
          if (!SimpleWorkspaceUtils.verifyRasterProjections(workspace)) {
            removeGeogratis = true;
          }
        }
      }
    } catch (Exception e) {
      log.error("Can't validate the projection", e);
      return null;
    }

    if (removeGoogle || removeGoogleEarth || removeOsm || removeBing || removeGeogratis) {
      // The message bundle is loaded for the current locale on each warning, and this local
      // variable hides the verifyConfig field.
      java.util.ResourceBundle verifyConfig =
          java.util.ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);
      String message = verifyConfig.getString("verifyBaseMapTiledRaster.message");
      log.warn("Removing tiled base map");
      return message;
    }
    return null;
  }

}

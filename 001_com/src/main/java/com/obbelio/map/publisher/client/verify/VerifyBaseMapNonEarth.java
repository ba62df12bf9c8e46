package com.obbelio.map.publisher.client.verify;

import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * VerifyBaseMapNonEarth.
 * <br><br>
 * Need to verify if the projection is not a Non-Earth projection.
 * If the projection is a Non-Earth projection, we remove the tiled background (OSM or Google).
 */
public class VerifyBaseMapNonEarth extends AbstractClientVerify {

  /**
   * Logger for this class.
   */
  private static Log log = LogFactory.getLog(VerifyBaseMapNonEarth.class);

  /**
   * URL of the servlet.
   */
  private static final String URL_STRING = "verifyBaseMap.do?workspaceKey=";

  @Override
  public String verify() {
    log.debug("Verifying the Google, GoogleEarth, OSM and Geogratis Background (Non-Earth)");

    try {
      // Without an updated workspace key there is nothing on the server to compare, so no warning.
      if (workspaceUpdated == null) {
        return null;
      }

      String result = requestServerUrl(URL_STRING + workspaceUpdated);
      if (result == null || "".equals(result.toString())) {
        return null;
      }

      // Warns only when one of these four markers is present and the geoset coordinate system
      // contains "nonearth", compared without regard to case.
      if (((result.contains("googleTypeExists")) || (result.contains("googleEarthTypeExists"))
        || (result.contains("osmTypeExists")) || (result.contains("geogratisTypeExists")))
        && (workspace.getGeoset().getCoordSys().toLowerCase().contains("nonearth"))) {
        java.util.ResourceBundle verifyConfig =
            java.util.ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verify", locale);

        String message = verifyConfig.getString("verifyBaseMapTiledNonEarth.message");
        log.warn("Non-Earth projection, can't use tiled base map");
        return message;
      }
    } catch (Exception e) {
      log.error("Can't validate the projection", e);
      return null;
    }

    return null;
  }

}

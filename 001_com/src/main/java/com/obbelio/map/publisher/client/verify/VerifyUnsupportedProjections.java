/*
 * Asks the server whether the coordinate system of the workspace geoset is supported. A non-empty
 * reply is used as a key into the localized verify bundle to build the message, while null means
 * there is no problem.
 */
package com.obbelio.map.publisher.client.verify;

import java.net.URLEncoder;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyUnsupportedProjections extends AbstractClientVerify {

  private static Log log = LogFactory.getLog(VerifyUnsupportedProjections.class);
  private static final String URL_STRING = "verifyUnsupportedProjections.do?worCoords=";

  public VerifyUnsupportedProjections() {
  }

  public String verify() {

    try {

      // The coordinate system string goes into a query parameter, so it is URL-encoded as UTF-8 to
      // keep spaces and commas from breaking the request.
      String worCoords = workspace.getGeoset().getCoordSys();
      String serverUrlString = URL_STRING + URLEncoder.encode(worCoords, "UTF-8");

      // request to the server
      String result = requestServerUrl(serverUrlString);

      if (result == null || "".equals(result.toString())) {
        // no unsupported projections
        return null;
      }
      else {
        // unsupported projection, there is one or more projection incompatibilities
        // return the verify message
        ResourceBundle verifyConfig = ResourceBundle.getBundle(
            "com.obbelio.map.publisher.client.verify.verify", locale);
        // The server reply must be a key that exists in the verify bundle. A missing key throws
        // MissingResourceException, which the handler below turns into null.
        return verifyConfig.getString(result.toString());
      }
    }
    catch (Exception e) {
      // Any failure, such as encoding, the request or the bundle lookup, yields null, so no
      // projection message is reported.
      log.error("Can't validate the projection", e);
      return null;
    }
  }
}

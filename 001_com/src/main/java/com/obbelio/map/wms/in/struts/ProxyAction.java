/*
 * Relays a request to a remote WMS server. The url parameter names the target, and every other
 * request parameter is re-encoded onto it. Credentials taken from the URL are sent as Basic
 * authentication. XML responses are parsed, and the first GetMap OnlineResource link is rewritten
 * to point back at this application's WMSProxy.do; any other content type is copied byte for byte.
 * The action writes the response itself and returns no forward, and it logs and rethrows failures.
 */
package com.obbelio.map.wms.in.struts;

import com.obbelio.map.wms.in.WMSServerFactory;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.regex.Matcher;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProxyAction extends Action {

  private static final Log log = LogFactory.getLog(ProxyAction.class);

  public ActionForward execute(ActionMapping mapping, ActionForm form,
    HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    try {
      String baseHREF =
        request.getScheme() + "://" +
          request.getHeader("HOST") + request.getContextPath() +
          "/";
      String targetURL = request.getParameter("url");

      // concat all other parameters
      if (targetURL.indexOf("?") == -1) {
        targetURL += "?";
      }
      else if (!targetURL.endsWith("?")) {
        targetURL += "&";
      }
      @SuppressWarnings("unchecked")
      Enumeration<String> e = (Enumeration<String>) request.getParameterNames();
      // Each pair is appended as key=value& with both parts UTF-8 encoded, leaving a trailing &.
      // getParameter returns only the first value of a repeated parameter.
      while (e.hasMoreElements()) {
        String key = e.nextElement();
        if (!key.equals("url")) {
          targetURL += URLEncoder.encode(key, "utf-8") + "=" +
            URLEncoder.encode(request.getParameter(key), "utf-8") + "&";
        }
      }

      // Both credential strings are read from the URL before cleanURL rewrites it.
      String auth64 =
        WMSServerFactory.getBase64AuthentificationString(targetURL);
      String auth =
        WMSServerFactory.getAuthentificationString(targetURL);
      targetURL = WMSServerFactory.cleanURL(targetURL);
      // Every occurrence anywhere in the URL is upper-cased, so SRS=epsg:32617 becomes
      // SRS=EPSG:32617.
      targetURL = targetURL.replaceAll("epsg", "EPSG");

      log.debug("target url cleaned = " + targetURL);

      HttpURLConnection conn =
        (HttpURLConnection) new URL(targetURL).openConnection();
      // The header is added only when a credential string was found, and it uses the Base64 form.
      if (auth != null) {
        conn.setRequestProperty("Authorization", "Basic " + auth64);
      }
      InputStream is = conn.getInputStream();
      // The inner try lets the finally close the remote stream even when parsing or copying fails.
      try {
      String contentType = conn.getContentType();
      // Any content type containing "xml" takes the rewrite path; all others are streamed
      // unchanged.
      if (contentType.indexOf("xml") != -1) {
        Transformer transformer =
          TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
          "WMT_MS_Capabilities");
        // do not resolve external entities of the remote document
        DocumentBuilderFactory builderFactory =
          DocumentBuilderFactory.newInstance();
        // setFeature throws if the parser lacks one of these features, and that exception reaches
        // the outer catch and is rethrown.
        builderFactory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
        builderFactory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
        builderFactory.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-external-dtd",
          false);
        builderFactory.setExpandEntityReferences(false);
        Document document =
          builderFactory.newDocumentBuilder()
            .parse(is);
        transformer.transform(new DOMSource(document), new StreamResult(
          new OutputStreamWriter(System.out, "utf-8")));
        // update <GetMap><OnlineResource>
        Element getMap =
          (Element) document.getElementsByTagName("GetMap").item(0);
        // Only the first GetMap element is rewritten; a document without one is returned
        // unchanged.
        if (getMap != null) {
        Element onlineResource =
          (Element) getMap.getElementsByTagName("OnlineResource").item(0);
        String getMapUrl =
          onlineResource.getAttribute("xlink:href");
        String url = auth == null ? getMapUrl : getMapUrl.replaceAll("(http[s]*[:][/][/])",
          "$1" + Matcher.quoteReplacement(auth) + "@");
        // Later GetMap calls from the client then come back through this proxy, with the real
        // target URL encoded as the url parameter.
        onlineResource.setAttribute("xlink:href", baseHREF
          + "WMSProxy.do?url=" + URLEncoder.encode(url, "utf-8"));
        }

        response.setContentType("text/xml;charset=utf-8");
        transformer.transform(new DOMSource(document), new StreamResult(
          new OutputStreamWriter(response.getOutputStream(), "utf-8")));
      }
      else {
        response.setContentType(contentType);
        ServletOutputStream os = response.getOutputStream();
        // Copies in 1024-byte chunks until read returns -1, writing only the n bytes actually read
        // each time.
        byte[] buf = new byte[1024];
        int n = -1;
        while ((n = is.read(buf)) != -1) {
          os.write(buf, 0, n);
        }
      }
      }
      finally {
        is.close();
      }
      // Returning null tells Struts the response is already complete and no forward should follow.
      return null;
    }
    catch (Exception e) {
      // Rethrowing leaves the error handling to Struts and the container, after the cause has been
      // logged.
      log.error("Unable to proxy wms server correctly", e);
      throw e;
    }
  }

  /**
   * Prints the URL-decoded form of a fixed sample string to standard output; request handling does
   * not use it.
   */
  public static void main(String[] args) throws Exception {
    System.out
      .println(URLDecoder
        .decode(
          "http%3A%2F%2FUSER%3APASSWORD%40wms.example%3A80%2Fservlets%2Fwms%3F&url=http%3A%2F%2FUSER%3APASSWORD%40wms.example%2Fservlets%2Fwms&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&LAYERS=1&SRS=epsg%3A32617&BBOX=-1.9055410474348276E9,-1.2639957588695223E9,2.358292057416585E9,1.2639957588695219E9&WIDTH=619&HEIGHT=367&STYLES=&FORMAT=image%2Fjpeg&TRANSPARENT=TRUE",
          "utf-8"));
  }
}

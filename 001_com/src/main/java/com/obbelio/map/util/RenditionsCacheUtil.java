/*
 * Keeps a per-session two-way cache between rendition strings and numeric rendition ids, plus an
 * optional VisualDescription per id. All state lives in one map stored as the session attribute
 * "renditions". That map holds rendition strings mapped to Integer ids directly, and two nested
 * maps: "renditionsById" maps id text to string, and "vDescById" maps id text to description.
 * getRenditionID creates this structure on first use, while the lookup methods only read it and
 * return null when nothing is stored.
 */
package com.obbelio.map.util;

import com.obbelio.map.om.VisualDescription;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RenditionsCacheUtil {

    private static Log log = LogFactory.getLog(RenditionsCacheUtil.class);

  //rendition 'id', not the style id
  private static int renditionCount = 1;
  /**
   * Returns a random value from 0 up to but not including Integer.MAX_VALUE.
   */
  public static int getNextId() {
          return (int)(Math.random() * Integer.MAX_VALUE);
  }

  public static Integer getRenditionID(HttpSession session, String encodedRenditionString, VisualDescription vDesc) {
          // Keys are stored in decoded form.
          String renditionString = URLDecoder.decode(encodedRenditionString);
          Integer renditionId = null;
          Map renditionsById = null;
          Map vDescById = null;

          Map renditions = (Map)session.getAttribute("renditions");
          if (renditions == null) {
                  renditions = new HashMap();
                  renditions.put("renditionsById", renditionsById = new HashMap());
                  renditions.put("vDescById", vDescById = new HashMap());
                  session.setAttribute("renditions", renditions);
          } else {
                  renditionsById = (Map) renditions.get("renditionsById");
                  vDescById = (Map) renditions.get("vDescById");
          }

          renditionId = (Integer) renditions.get(renditionString);
          if (renditionId == null) {
                  // A new id is stored both ways, as decimal text in the nested maps, which is the
                  // form getRenditionString and getVisualDescription look up. The description is
                  // recorded only when the id is first created; later calls with another vDesc
                  // leave it unchanged.
                  renditionId = new Integer(getNextId());
                  renditions.put(renditionString, renditionId);
                  renditionsById.put(renditionId.toString(), renditionString);
                  if (vDesc != null)
                          vDescById.put(renditionId.toString(), vDesc);
          }

          return renditionId;
  }

  /**
   * Looks up by the id's text form, as getRenditionID stores it; returns null when the session has
   * no cache.
   */
  public static String getRenditionString(HttpSession session, String renditionId) {
          Map renditions = (Map)session.getAttribute("renditions");
          if (renditions == null) {
                  return null;
          } else
                  return (String)((Map) (renditions.get("renditionsById"))).get((renditionId));
  }

  /**
   * Unlike getRenditionID, this takes the string as already decoded and never creates an id; the
   * key scan only logs a match and does not change the result.
   */
  public static Integer getRenditionId(HttpSession session, String renditionString) {
          Map renditions = (Map)session.getAttribute("renditions");
          Integer renditionId = (Integer)renditions.get(renditionString);
          Object[] keys = renditions.keySet().toArray(new Object[renditions.keySet().size()]);
          for (Object key : keys) {
            if (key instanceof String && ((String) key).equals(renditionString)) {
                log.info("Found " + renditionString);
            }
          }
          return renditionId;
  }

  /**
   * Returns null when the session has no cache yet, or for an id stored without a VisualDescription.
   */
  public static VisualDescription getVisualDescription(HttpSession session, String renditionId) {
          VisualDescription vDesc = null;
          Map renditions = (Map)session.getAttribute("renditions");
          if (renditions == null) {
                  return null;
          }
          Map vDescById = (Map) renditions.get("vDescById");
          vDesc = (VisualDescription) vDescById.get(renditionId);
          return vDesc;
  }

  public static final String STYLE_SEPARATOR = "&&";

  public static boolean isStackedStyle(String encodedRenditionString) {
          String renditionString = URLDecoder.decode(encodedRenditionString);
          // split treats "&&" as a regex that matches it literally; "a&&b" gives two keys and
          // counts as stacked, while "a&&" gives one because trailing empty strings are dropped.
          String[] keys = renditionString.split(STYLE_SEPARATOR);
          return keys.length > 1;
  }

}

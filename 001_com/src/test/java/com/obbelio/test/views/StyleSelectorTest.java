/*
 * Drives the annotation tool's style change and then the style selector's font-size action,
 * following each answer through its redirects. Each step checks that the resulting page shows the
 * value just sent.
 */
package com.obbelio.test.views;

import com.obbelio.test.nav.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The annotation tool's style, changed in the style selector (map.graphics.*): its redirects reach the selector's page. */
public class StyleSelectorTest {

  @Test
  public void annotationFontIsChangedInTheStyleSelector() throws Exception {
    // The font and symbol clauses contain quotes, commas, parentheses and spaces, so they are
    // URL-encoded into the query string.
    WebApp.Answer page = WebApp.follow(WebApp.get("map.tools.annotation.ModifyStyle.do?workspaceKey=wk&annotationAction=font&target=t"
        + "&font=" + URLEncoder.encode("Font (\"Arial\",0,9,0)", "UTF-8") + "&symbol=" + URLEncoder.encode("Symbol (35,16711680,12)", "UTF-8")));
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains("Font: ") && page.body.contains("Arial"));
    // The sequenceid starts with "wk", the workspace key of the first request.
    page = WebApp.follow(WebApp.get("map.graphics.SetFontSize.do?sequenceid=wk_annotation_&fontSize=21&action=a&target=t"));
    assertEquals(page.toString(), 200, page.status);
    // Only checks that "21" appears somewhere in the page body.
    assertTrue(page.body, page.body.contains("21"));
  }
}

package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** A search that an author sets up through the find tool's wizard, then run from the navigator. */
public class FindWizardTest {
  private static String ok(String path) throws Exception {
    WebApp.Answer answer = WebApp.get(path);
    assertEquals(path + " " + answer, 200, answer.status);
    return answer.body;
  }

  /** Posts the fields of the form of page, those given (name, value, ...) in place of its own. */
  private static WebApp.Answer submit(String page, String... fields) throws Exception {
    Matcher action = Pattern.compile("action=\"/kms/([^\"]+)\"").matcher(page);
    assertTrue(page, action.find());
    Map<String, String> form = new LinkedHashMap<>();
    Matcher input = Pattern.compile("<input[^>]* name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
    while (input.find()) {
      form.put(input.group(1), input.group(2));
    }
    for (int i = 0; i < fields.length; i += 2) {
      form.put(fields[i], fields[i + 1]);
    }
    List<String> values = new ArrayList<>();
    form.forEach((name, value) -> Collections.addAll(values, name, value));
    return WebApp.post(action.group(1), values.toArray(new String[0]));
  }

  @Test
  public void aSearchSetUpByTheAuthorsWizardRunsFromTheNavigator() throws Exception {
    String project = Project.keyFor("navfind", "anonymous");
    WebApp.addUser("finder", "secret", "Author");
    WebApp.login("finder", "secret");
    // the session's language, as the server's servlet pages set it
    WebApp.get("servlet/publisher.server./Ping");
    String settings = "ui/base/author/find/ToolConfigService.jsp?workspaceKey=" + project;
    // the tool used, its searches shown
    WebApp.Answer saved = submit(ok(settings));
    assertTrue(saved.location, saved.location.endsWith(settings + "&error=ok"));
    String page = ok(settings);
    assertTrue(page, page.contains("used: true"));
    Matcher setUp = Pattern.compile("href=\"/kms/([^\"]+)\">set up").matcher(page);
    assertTrue(setUp.find());
    page = ok(setUp.group(1).replace("&amp;", "&"));
    assertTrue(page, page.contains("name=\"tabName\" value=\"Search\""));
    WebApp.Answer step = submit(page, "tabName", "Places", "finnish", "false");
    assertEquals(step.toString(), 302, step.status);
    step = submit(ok(WebApp.path(step.location)), "zoom", "100", "finnish", "false");
    // the last step: the mark put on a feature found, in blue
    step = submit(ok(WebApp.path(step.location)), "rendition", "Symbol (35,255,12)", "finnish", "true");
    assertTrue(step.location, step.location.contains("/ui/base/author/find/ToolConfigService.jsp?workspaceKey=" + project));
    assertTrue(ok(WebApp.path(step.location)).contains("Symbol (35,255,12) (drawn)"));
    WebApp.logout();

    String key = MapTest.open(project);
    ok("ui/base/pub/find/Find.jsp?mapInstanceKey=" + key);
    WebApp.Answer search = WebApp.post("map.tools.find.AdvancedSearch.do", "mapInstanceKey", key, "fieldsNameSelect", "1:1",
        "searchMode", "equals", "searchValue", "east");
    assertTrue(ok(WebApp.path(search.location)).contains("<Hit Value=\"east\" attributeName=\"NAME\"/>"));
    // the user asks for the author's zoom
    String options = WebApp.post("map.tools.find.UpdateSearchOption.do", "mapInstanceKey", key, "optionType", "AdvancedSearchElementOption",
        "rendition", "Symbol (35,255,12)", "enabledRendition", "true", "zoomActive", "true").body;
    assertTrue(options, options.contains("<span id=\"rendition\">Symbol (35,255,12)</span>"));
    assertTrue(ok("ui/base/pub/find/Find.jsp?mapInstanceKey=" + key).contains("checked/>zoom to 100.0"));
    ok("map.tools.find.ZoomTo.do?mapInstanceKey=" + key + "&zoom=50&centerX=0.2&centerY=0.15");
    // the feature found is in the middle of the 640 by 480 map, marked in the author's blue; 100 km wide, it shows west too
    BufferedImage image = MapTest.map(key);
    assertTrue(MapTest.red(image, 35, 240) > 10);
    int blue = 0;
    for (int y = 234; y <= 246; y++) {
      for (int x = 314; x <= 326; x++) {
        int rgb = image.getRGB(x, y);
        blue += (rgb & 0xff) > 128 && ((rgb >> 16) & 0xff) < 80 ? 1 : 0;
      }
    }
    assertTrue(blue + " " + MapTest.red(image, 320, 240), blue > 10);
  }
}

/*
 * Checks that a project's layer display settings and hotlink configuration are stored in
 * pnsProjectsProperties when its owner posts them, and refused when another author does. A
 * one-time setup creates the project "toolsconf" with ann and adds ann and bob as authors. Each
 * test logs one of them in, posts a form with the encoded key, and reads the stored rows back
 * through properties(), which queries by the plain key. All tests share the same project's rows.
 */
package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/** The tools' settings of a project, saved by its owner, an author, and refused to anyone else. */
public class ToolsConfigTest {
  /**
   * Forms carry the encoded key as workspaceKey, while properties() queries the database with the
   * plain "toolsconf".
   */
  private static final String KEY = StringUtil.encode("toolsconf");

  /**
   * Runs once for the whole class, so the project and both authors exist before any test logs in.
   */
  @BeforeClass
  public static void project() throws Exception {
    Project.create("toolsconf", "ann");
    WebApp.addUser("ann", "secret", "Author");
    WebApp.addUser("bob", "secret", "Author");
  }

  /** The project's stored properties. */
  private static Map<String, String> properties() throws Exception {
    Map<String, String> properties = new HashMap<>();
    try (Connection db = WebApp.database();
        PreparedStatement st = db.prepareStatement("SELECT propertyName, propertyValue FROM pnsProjectsProperties WHERE workspaceKey = ?")) {
      st.setString(1, "toolsconf");
      ResultSet rows = st.executeQuery();
      while (rows.next()) {
        // A property name repeated in the result set keeps only its last value. A name with no row
        // gives null from get, which the assertNull checks rely on.
        properties.put(rows.getString(1), rows.getString(2));
      }
    }
    return properties;
  }

  @Test
  public void theOwnerSavesTheLayersDisplaySettings() throws Exception {
    WebApp.login("ann", "secret");
    WebApp.Answer saved = WebApp.post("map.tools.display.ToolsLayersSave.do", "workspaceKey", KEY,
        "display.tool.a.SearchMapToolInfo.layer.1.NAME", "false", "display.tool.b.InfoMapToolInfo.layer.1", "true",
        "display.layer.1.label", "Cities", "id.1.display", "false");
    // The answered page marks a successful save with data-error="ok". The body is the failure
    // message, so a miss shows what came back.
    assertTrue(saved.body, saved.body.contains("data-error=\"ok\""));
    Map<String, String> properties = properties();
    // a search tool's choice is also kept on the layer's field; only "false" is stored for a tool or an id
    assertEquals("false", properties.get("display.tool.a.SearchMapToolInfo.layer.1.NAME"));
    assertEquals("false", properties.get("display.layer.1.field.NAME.search"));
    // The info tool was sent "true", and that leaves no row at all.
    assertNull(properties.get("display.tool.b.InfoMapToolInfo.layer.1"));
    assertEquals("false", properties.get("id.1.display"));
    assertEquals("Cities", properties.get("display.layer.1.label"));
    // the form's other fields are no settings
    assertNull(properties.get("workspaceKey"));

    // an empty value removes the setting
    WebApp.post("map.tools.display.ToolsLayersSave.do", "workspaceKey", KEY, "display.layer.1.label", " ");
    // The value sent was a single space, which counts as empty, so the "Cities" label stored above
    // is removed.
    assertNull(properties().get("display.layer.1.label"));

    // a layer index that doesn't parse fails the save: nothing is stored and the page says so
    saved = WebApp.post("map.tools.display.ToolsLayersSave.do", "workspaceKey", KEY, "display.layer.1.label", "Towns",
        "display.tool.a.SearchMapToolInfo.layer.99999999999", "false");
    // The tool's layer index 99999999999 is larger than the int maximum of 2147483647.
    assertTrue(saved.body, saved.body.contains("data-error=\"fail\">Not saved."));
    // The "Towns" label sent in the same failed request was not stored either, and the earlier
    // removal still holds.
    assertNull(properties().get("display.layer.1.label"));
  }

  @Test
  public void anotherAuthorCantSaveTheLayersDisplaySettings() throws Exception {
    WebApp.login("bob", "secret");
    WebApp.Answer refused = WebApp.post("map.tools.display.ToolsLayersSave.do", "workspaceKey", KEY, "display.layer.1.title", "Bob's");
    // Bob is an author but not the owner, so the page's data-error names "owner".
    assertTrue(refused.body, refused.body.contains("data-error=\"owner\""));
    // With ajaxCall=true the same refusal is answered as a JSON object instead of a page.
    refused = WebApp.post("map.tools.display.ToolsLayersSave.do", "workspaceKey", KEY, "display.layer.1.title", "Bob's", "ajaxCall", "true");
    assertEquals("{\"success\":false,\"error\":\"owner\"}", refused.body);
    assertNull(properties().get("display.layer.1.title"));
  }

  @Test
  public void theOwnerConfiguresTheHotlinksAndAnotherAuthorCant() throws Exception {
    // The same form is posted first by bob and then by ann. Checkbox fields carry "on", and the
    // tool's use flag is named "use" followed by the tool's class name.
    String[] form = {"workspaceKey", KEY, "usecom.obbelio.map.tools.hotlink.HotLinkMapToolInfo", "true", "hotlinkFields.1", "NAME",
        "hotlink.actif.1", "on", "description.1", "The city's page", "tooltip.actif.1", "on", "tooltip.1", "NAME", "hotlink.target", "_blank"};
    WebApp.login("bob", "secret");
    WebApp.Answer refused = WebApp.post("map.tools.hotlink.UpdateHotlinkConfiguration.do", form);
    // The refusal is a redirect: its location ends with error=fail and the encoded key.
    assertTrue(refused.location, refused.location.endsWith("?error=fail&workspaceKey=" + KEY));
    assertNull(properties().get("com.obbelio.map.tools.hotlink.1.hotlink"));

    WebApp.login("ann", "secret");
    WebApp.Answer saved = WebApp.post("map.tools.hotlink.UpdateHotlinkConfiguration.do", form);
    assertTrue(saved.location, saved.location.endsWith("?error=ok&workspaceKey=" + KEY));
    Map<String, String> properties = properties();
    // Form names map to property names. For example, "usecom...HotLinkMapToolInfo"=true becomes
    // "tool.com...HotLinkMapToolInfo.use"=true, and "hotlink.actif.1"=on becomes
    // "...hotlink.1.hotlink.enabled"=enabled.
    assertEquals("true", properties.get("tool.com.obbelio.map.tools.hotlink.HotLinkMapToolInfo.use"));
    assertEquals("NAME", properties.get("com.obbelio.map.tools.hotlink.1.hotlink"));
    assertEquals("enabled", properties.get("com.obbelio.map.tools.hotlink.1.hotlink.enabled"));
    assertEquals("The city's page", properties.get("com.obbelio.map.tools.hotlink.1.description"));
    assertEquals("NAME", properties.get("com.obbelio.map.tools.hotlink.1.tooltip"));
    assertEquals("_blank", properties.get("com.obbelio.map.tools.hotlink.target"));

    // a new configuration replaces the layer's: what is left out is dropped, the tool is off unless used
    WebApp.post("map.tools.hotlink.UpdateHotlinkConfiguration.do", "workspaceKey", KEY, "hotlinkFields.1", "POP");
    properties = properties();
    // Leaving out the use field stores "false" instead of removing the row, while the enabled and
    // tooltip rows left out are removed.
    assertEquals("false", properties.get("tool.com.obbelio.map.tools.hotlink.HotLinkMapToolInfo.use"));
    assertEquals("POP", properties.get("com.obbelio.map.tools.hotlink.1.hotlink"));
    assertNull(properties.get("com.obbelio.map.tools.hotlink.1.hotlink.enabled"));
    assertNull(properties.get("com.obbelio.map.tools.hotlink.1.tooltip"));
  }
}

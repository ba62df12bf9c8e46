package com.obbelio.test.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapStore;
import com.obbelio.test.WebApp;

import org.junit.Test;

/** The theme kinds of the thematic wizard beside ranges and individual values, on the regions. */
public class ThemeKindsTest {
  private static final String WIZARD = "servlet/tools.themes.server./";

  private static WebApp.Answer ok(String path) throws Exception {
    WebApp.Answer a = WebApp.get(path);
    assertEquals(a.toString(), 200, a.status);
    return a;
  }

  private static String regions(String key) throws Exception {
    return MapStore.getMapWrapper(key).getWorkspace().getGeoset().findLayerByName("REGIONS").getLayerID() + "";
  }

  static LayerInterface find(String key, Class<?> kind) throws Exception {
    Geoset geoset = MapStore.getMapWrapper(key).getWorkspace().getGeoset();
    for (int i = 0; i < geoset.size(); i++) {
      if (kind.isInstance(geoset.layerAt(i))) {
        return geoset.layerAt(i);
      }
    }
    return null;
  }

  @Test
  public void graduatedSymbolsSizedByPopulation() throws Exception {
    String key = Project.map();
    ok(WIZARD + "InitWizard?mapInstanceKey=" + key);
    ok(WIZARD + "FieldsTableList?layerID=" + regions(key));
    ok(WIZARD + "ThemeChooser?fieldNames=POP");
    String page = ok(WIZARD + "CreateGradSymbol").body;
    assertTrue(page, page.contains("<td>POP</td><td>400.0</td>"));
    ok(WIZARD + "InsertNewTheme");
    GradSymbol grad = (GradSymbol) find(key, GradSymbol.class);
    assertEquals("REGIONS", grad.getParent().getName());
    assertTrue(ok("servlet/tools.legend.server./GetLegendImage?mapInstanceKey=" + key + "&layerID=" + grad.getLayerID()).bytes.length > 0);
  }
}

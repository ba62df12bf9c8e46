/*
 * Posts the wizard's own forms straight to its commands and checks the pages it renders back, then
 * in some cases the theme inserted on the map. chosen brings the wizard to a layer and field by
 * following the first pages' links, and rangesStyle carries it on through default ranges to their
 * style page, which secondRangeRestyled uses to restyle the second range of points or lines.
 */
package com.obbelio.test.themes;

import static com.obbelio.test.themes.WizardPagesTest.WIZARD;
import static com.obbelio.test.themes.WizardPagesTest.link;
import static com.obbelio.test.themes.WizardPagesTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.tools.themes.server.ColorFactory;
import com.obbelio.test.WebApp;

import org.junit.Test;

/** The thematic wizard's own commands behind the forms of its legend, style and fields pages. */
public class WizardSettingsTest {

  /** The wizard started on the map, the layer named chosen from its first page and the field from its fields. */
  private static String chosen(String layer, String field) throws Exception {
    String key = Project.map();
    String tables = Project.wizard().body;
    // The layer's ID is read from the map's geoset by name, so any layer of the workspace can be
    // chosen.
    String id = com.obbelio.map.server.MapStore.getMapWrapper(key).getWorkspace().getGeoset().findLayerByName(layer).getLayerID() + "";
    String actions = ok(WIZARD + link(tables, "ThemeActionSelection?layerID=" + id)).body;
    ok(WIZARD + link(actions, "FieldsTableList"));
    // The field is pasted into the query as given, so a value such as "POP&fieldNames=AREA"
    // chooses two fields.
    return ok(WIZARD + "ThemeChooser?fieldNames=" + field).body;
  }

  /** The style page of the ranges of the layer named by the field. */
  private static String rangesStyle(String layer, String field) throws Exception {
    chosen(layer, field);
    String ranges = ok(WIZARD + "CreateRanged?rangesType=ranged").body;
    // The ranges are taken as the wizard proposes them, going on with no recalculation.
    return ok(WIZARD + link(ranges, "CreateRangedRecalc?goNext=yes")).body;
  }

  @Test
  public void legendTitledOrderedAndCountedOnItsPage() throws Exception {
    chosen("REGIONS", "POP");
    String style = ok(WIZARD + "CreateGradSymbol").body;
    String legend = ok(WIZARD + link(style, "Legend")).body;
    assertTrue(legend, legend.contains("<form method=\"post\" action=\"SetLegend\"><input type=\"hidden\" name=\"action\" value=\"changeTitle\"/>"));
    // The arguments after the path are posted as pairs of name and value; each command answers
    // with the legend page showing the new setting.
    legend = ok(WebApp.post(WIZARD + "SetLegend", "action", "changeTitle", "title", "Folks")).body;
    assertTrue(legend, legend.contains("name=\"title\" value=\"Folks\""));
    legend = ok(WebApp.post(WIZARD + "SetLegend", "action", "changeSubTitle", "subTitle", "by region")).body;
    assertTrue(legend, legend.contains("name=\"subTitle\" value=\"by region\""));
    legend = ok(WebApp.post(WIZARD + "SetLegend", "action", "changeOrder", "order", "false")).body;
    assertTrue(legend, legend.contains("<option value=\"false\" selected>descending</option>"));
    legend = ok(WebApp.post(WIZARD + "SetLegend", "action", "changeCount", "showRecord", "on")).body;
    assertTrue(legend, legend.contains("name=\"showRecord\" checked"));
    // the box unchecked: no counts
    legend = ok(WebApp.post(WIZARD + "SetLegend", "action", "changeCount")).body;
    // Posting changeCount without showRecord leaves the box rendered without checked.
    assertTrue(legend, legend.contains("name=\"showRecord\"/>"));
  }

  /** The second range of the layer's ranges by the field, restyled by the command of its form on the style page. */
  private static void secondRangeRestyled(String layer, String field, String command, String name) throws Exception {
    String style = rangesStyle(layer, field);
    assertTrue(style, style.contains("<form method=\"post\" action=\"" + command + "\"><input type=\"hidden\" name=\"rangeID\" value=\"1\"/>"));
    // rangeID 1 is the second range; the value 7 must come back in that range's form.
    style = ok(WebApp.post(WIZARD + command, "rangeID", "1", name, "7")).body;
    assertTrue(style, style.contains("name=\"rangeID\" value=\"1\"/><input name=\"" + name + "\" value=\"7\"/>"));
  }

  @Test
  public void citiesRangesSymbolsSized() throws Exception {
    secondRangeRestyled("CITIES", "POP", "SetSymbolSize", "symbolSize");
  }

  @Test
  public void roadsRangesThickened() throws Exception {
    secondRangeRestyled("ROADS", "LEN", "SetThickness", "thickness");
  }

  @Test
  public void individualValuesRecolouredByTheirScheme() throws Exception {
    String classes = chosen("REGIONS", "NAME");
    assertTrue(classes, classes.contains("<form method=\"post\" action=\"UpdateIndividualValueColorType\">"));
    String page = ok(WebApp.post(WIZARD + "UpdateIndividualValueColorType", "colorType", "LIGHT")).body;
    assertTrue(page, page.contains("<option selected>LIGHT</option>"));
    ok(WIZARD + "InsertNewTheme");
    IndividualValue theme = (IndividualValue) ThemeKindsTest.find(Project.map(), IndividualValue.class);
    LegendElement[] elements = theme.getLegend().getLegendElements();
    // The expected colours come from the same factory for as many classes as the legend holds,
    // compared in order with each element's brush.
    int[] light = new ColorFactory().createColorArray("LIGHT", elements.length);
    for (int i = 0; i < elements.length; i++) {
      assertEquals(light[i], elements[i].getVisualDescription().getBrush().getColor());
    }
    Project.wizard();
    ok(WIZARD + "RemoveThematic?mapInstanceKey=" + Project.map() + "&layerID=" + theme.getLayerID());
  }

  @Test
  public void pieChartsFieldsReorderedFromTheirStylePage() throws Exception {
    String chooser = chosen("REGIONS", "POP&fieldNames=AREA");
    // The pie chart action link is absolute under /kms/ and trimmed before requesting it.
    ok(link(chooser, "/kms/map.tools.themes.CreatePieChart.do").substring("/kms/".length()));
    String style = ok(WIZARD + "SetStyle").body;
    String fields = ok(WIZARD + link(style, "LayerControlRedirection")).body;
    assertTrue(fields, fields.contains("<input name=\"fieldNames\" value=\"POP,AREA\"/>"));
    // The new order is posted as one comma-separated value, and the page reached through follow
    // lists the fields in it.
    fields = StyleSelectorTest.follow(WebApp.post("map.tools.themes.UpdateFieldsOrder.do", "fieldNames", "AREA,POP")).body;
    assertTrue(fields, fields.contains("<tr><td>AREA</td><td>POP</td></tr>"));
  }

  @Test
  public void newThemeStraightFromTheLayersList() throws Exception {
    String key = Project.map();
    String tables = Project.wizard().body;
    // The layers list links the fields page directly, skipping the action page, for the regions'
    // layer of this map.
    String fields = ok(link(tables, "/kms/ui/base/themes/XPInit.jsp?mapInstanceKey=" + key + "&layerID=" + ThemeKindsTest.regions(key)).substring("/kms/".length())).body;
    assertTrue(fields, fields.contains("value=\"AREA\""));
    assertTrue(fields, fields.contains("<form action=\"/kms/servlet/tools.themes.server./ThemeChooser\">"));
    // Choosing AREA alone offers graduated symbols among the theme kinds.
    assertTrue(ok(WIZARD + "ThemeChooser?fieldNames=AREA").body.contains("CreateGradSymbol"));
  }
}

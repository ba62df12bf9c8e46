package com.obbelio.test.themes;

import static com.obbelio.test.themes.WizardPagesTest.WIZARD;
import static com.obbelio.test.themes.WizardPagesTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.RangedTheme;
import com.obbelio.test.WebApp;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The style selector (map.graphics.*): reached from a theme's style page, the annotation design and its try-out. */
public class StyleSelectorTest {

  /** Follows the redirects from a request to the page the browser shows. */
  static WebApp.Answer follow(WebApp.Answer a) throws Exception {
    while (a.status == 302) {
      assertTrue(a.location, !a.location.contains("/kms/kms/"));
      a = WebApp.get(WebApp.path(a.location));
    }
    return ok(a);
  }

  static String hidden(String page, String name) {
    Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
    assertTrue(page, m.find());
    return m.group(1).replace("&amp;", "&");
  }

  /** Posts one of the selector's forms with its hidden fields and the values given. */
  static WebApp.Answer post(String page, String action, String... values) throws Exception {
    String[] form = new String[8 + values.length];
    String[] names = {"sequenceid", "action", "target", "type"};
    for (int i = 0; i < names.length; i++) {
      form[2 * i] = names[i];
      form[2 * i + 1] = hidden(page, names[i]);
    }
    System.arraycopy(values, 0, form, 8, values.length);
    return WebApp.post(action, form);
  }

  @Test
  public void rangeColouredInTheSelectorComesBackToTheTheme() throws Exception {
    String key = WizardPagesTest.regionsByPopulation();
    String style = ok(WIZARD + "CreateRanged?rangesType=ranged").body;
    style = ok(WIZARD + WizardPagesTest.link(style, "CreateRangedRecalc?goNext=yes")).body;
    String link = WizardPagesTest.link(style, "/kms/map.tools.themes.PrepareStyleSelection.do?style=0");
    String page = follow(WebApp.get(link.substring("/kms/".length()))).body;
    assertTrue(page, page.contains("Region: "));
    page = follow(post(page, "map.graphics.SetForegroundColorRGB.do", "red", "0", "green", "0", "blue", "255")).body;
    WebApp.Answer back = post(page, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok");
    assertTrue(back.location, back.location.contains("/kms/map.tools.themes.ResumeStyleSelection.do?"));
    follow(back);
    ok(WIZARD + "InsertNewTheme");
    RangedTheme theme = (RangedTheme) ThemeKindsTest.find(key, RangedTheme.class);
    assertEquals(255, theme.getRanges().getRangeElements()[0].getVisualDescription().getBrush().getColor());
  }

  @Test
  public void labelFontSizedInTheSelectorComesBackToTheLayer() throws Exception {
    String key = Project.map();
    String page = follow(WebApp.get("map.tools.layers.ModifyLabelStyle.do?mapInstanceKey=" + key + "&layerID=" + ThemeKindsTest.regions(key))).body;
    page = follow(post(page, "map.graphics.SetFontSize.do", "fontSize", "14")).body;
    WebApp.Answer back = post(page, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok");
    assertTrue(back.location, back.location.contains("/kms/ui/base/layers/ResumeLabelStyle.do?"));
    String script = follow(back).body;
    assertTrue(script, script.contains(java.net.URLEncoder.encode("\"Arial\",0,14", "UTF-8")));
  }

  @Test
  public void triedSymbolResizedOrLeftAsItWas() throws Exception {
    String page = follow(WebApp.get("map.graphics.StyleSelectorTestInit.do?type=compatible&target=_self")).body;
    assertTrue(page, page.contains("name=\"symbolSize\" value=\"14\""));
    String resized = follow(post(page, "map.graphics.SetSymbolSize.do", "symbolSize", "30")).body;
    String results = follow(post(resized, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok")).body;
    assertTrue(results, results.contains("<dt>symbol</dt><dd>Symbol (34,0,30)</dd>"));

    page = follow(WebApp.get("map.graphics.StyleSelectorTestInit.do?type=compatible&target=_self")).body;
    String cancelled = follow(post(page, "map.graphics.RemoveStyleObjects.do", "buttonAction", "cancel")).body;
    assertTrue(cancelled, cancelled.contains("left unchanged"));
  }

  @Test
  public void annotationStyleGoesBackToTheAnnotationDesign() throws Exception {
    WebApp.Answer init = WebApp.get("map.tools.annotation.ModifyStyle.do?workspaceKey=w&annotationAction=font&target=_self"
        + "&font=" + java.net.URLEncoder.encode("Font (\"Arial\",0,10,0)", "UTF-8") + "&symbol=" + java.net.URLEncoder.encode("Symbol (35,0,12)", "UTF-8"));
    String page = follow(init).body;
    assertTrue(page, page.contains("name=\"fontSize\""));
    WebApp.Answer back = post(page, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok");
    assertEquals(back.toString(), 302, back.status);
    assertTrue(back.location, back.location.contains("/kms/ui/base/edit/design/tools/annotation/ResumeStyle.do?sequenceid=w_annotation_"));
  }

  @Test
  public void imagesOfTheSelectorsSamplesAndOfAPieChart() throws Exception {
    WebApp.Answer image = ok("map.graphics.samples.SampleSelectionImage.do?type=pen&mimeType=image/png");
    assertTrue(ImageIO.read(new ByteArrayInputStream(image.bytes)).getWidth() > 0);
    // the query of a pie chart's koremlocal: image, drawn by the chart's action (Chart, RenderMapJ, ImageEncode)
    WebApp.Answer pie = ok("map.graphics.Chart.do?type=pie&half=false&angle=0&counter=false&fixed=true&chartSize=40&chartSizeUnit=pt"
        + "&borderPenStyle=" + java.net.URLEncoder.encode("Pen (1,2,0)", "UTF-8") + "&position=center%20center&atValue=10&varySizeBy=CONSTANT"
        + "&valueList=0.25;0.75&brushStyleList=" + java.net.URLEncoder.encode("Brush (2,16711680,16777215);Brush (2,255,16777215)", "UTF-8"));
    assertEquals("image/png", pie.contentType);
    java.awt.image.BufferedImage chart = ImageIO.read(new ByteArrayInputStream(pie.bytes));
    boolean red = false;
    for (int x = 0; x < chart.getWidth(); x++) {
      for (int y = 0; y < chart.getHeight(); y++) {
        red |= (chart.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
      }
    }
    assertTrue("a red slice", red);
  }
}

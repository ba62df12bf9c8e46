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

  /** The page the browser shows after the redirects from a request, asserted to answer. */
  static WebApp.Answer follow(WebApp.Answer a) throws Exception {
    return ok(WebApp.follow(a));
  }

  /** Posts the selector's form to action (WebApp.submit) from the page's text. */
  static WebApp.Answer post(String page, String action, String... values) throws Exception {
    return WebApp.submit(new WebApp.Answer(200, "text/html", page.getBytes(java.nio.charset.StandardCharsets.UTF_8), null), action, values);
  }

  /** The style the selector's page shows as being edited, its quotes unescaped. */
  static String shown(String page) {
    Matcher m = Pattern.compile("<p id=\"style\">[^:]*: ([^<]*)</p>").matcher(page);
    assertTrue(page, m.find());
    return m.group(1).replace("&#034;", "\"");
  }

  /** The image whose address on the page starts as given, its redirects followed. */
  static java.awt.image.BufferedImage image(String page, String start) throws Exception {
    Matcher m = Pattern.compile("src=\"/kms/(" + Pattern.quote(start) + "[^\"]*)\"").matcher(page);
    assertTrue(page, m.find());
    return ImageIO.read(new ByteArrayInputStream(follow(WebApp.get(m.group(1).replace("&amp;", "&"))).bytes));
  }

  /** The pixels of the colour given in the image. */
  public static int pixels(java.awt.image.BufferedImage image, int rgb) {
    int n = 0;
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        n += (image.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
      }
    }
    return n;
  }

  /** Posts one of the selector's forms and shows the page it comes back to. */
  static String set(String page, String action, String... values) throws Exception {
    return follow(post(page, "map.graphics." + action + ".do", values)).body;
  }

  /** The ranged style page of the regions by population. */
  static String rangedStyle() throws Exception {
    WizardPagesTest.regionsByPopulation();
    String style = ok(WIZARD + "CreateRanged?rangesType=ranged").body;
    return ok(WIZARD + WizardPagesTest.link(style, "CreateRangedRecalc?goNext=yes")).body;
  }

  /** The selector opened from the ranged style page of the regions by population, on the first range's style. */
  static String selector() throws Exception {
    return open(rangedStyle(), 0);
  }

  /** The selector opened from a theme's style page on the style given, in a window of its own over the page. */
  static String open(String stylePage, int style) throws Exception {
    String link = WizardPagesTest.link(stylePage, "/kms/map.tools.themes.PrepareStyleSelection.do?style=" + style);
    return follow(WebApp.get(link.substring("/kms/".length()))).body;
  }

  /** OK in the selector: its answer refreshes the theme's page that opened it and closes; the page that the theme page's refresh() loads. */
  static String okAndRefresh(String page, String stylePage) throws Exception {
    WebApp.Answer answer = follow(post(page, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok"));
    return refresh(answer, opener(stylePage, "/kms/map.tools.themes.PrepareStyleSelection.do"));
  }

  /**
   * The page of the link, or of the form, whose address starts as given, as the opener of the window that it opens: null where a
   * browser gives that window none (no window of its own: no target="_blank", nor a formtarget="_blank" in the form; or no rel="opener").
   */
  public static String opener(String page, String start) {
    String address = Pattern.quote(start.replace("&", "&amp;")) + "[^\"]*\"([^>]*)>";
    Matcher m = Pattern.compile("(?s)<a href=\"" + address + "|<form action=\"" + address + "(.*?)</form>").matcher(page);
    assertTrue(page, m.find());
    String tag = m.group(1) != null ? m.group(1) : m.group(2);
    String opens = m.group(1) != null ? tag : tag + m.group(3);
    return opens.contains("target=\"_blank\"") && tag.contains("rel=\"opener\"") ? page : null;
  }

  /**
   * A window's answer whose script calls window.opener.refresh(), run as a browser runs it: the opener's refresh() sets its
   * location.href, which the browser resolves against the calling window's address; the page that loads in the opener's window.
   */
  static String refresh(WebApp.Answer answer, String opener) throws Exception {
    assertTrue("the window has no opener: window.opener.refresh() throws", opener != null);
    Matcher m = Pattern.compile("function refresh\\(\\) \\{ location.href = \"([^\"]+)\"; \\}").matcher(opener);
    assertTrue(opener, m.find());
    return ok(WebApp.resolve(answer, m.group(1))).body;
  }

  /** The selector's try-out, from the form on its page, on a sample style of the type given. */
  static String tryOut(String page, String type) throws Exception {
    return follow(post(page, "map.graphics.StyleSelectorTestInit.do", "type", type)).body;
  }

  @Test
  public void regionStyledWithItsSampleOrLeftToTheThemeOnCancel() throws Exception {
    String page = selector();
    String before = shown(page);
    // the colour card's first row: its blue at 93
    page = set(page, "SetForegroundColorImage", "ColorCard.x", "93", "ColorCard.y", "5");
    page = set(page, "SetBackgroundColorRGB", "red", "0", "green", "255", "blue", "0");
    assertTrue(shown(page), shown(page).startsWith("Brush(2,255,65280) Pen"));
    // the sample of the style being edited: its blue
    assertTrue("blue pixels of the sample", pixels(image(page, "map.graphics.samples.StyleOverviewImage.do?mapbasicString="), 0x0000FF) > 20);
    // the background unchecked: none
    page = set(page, "SetBackground");
    assertTrue(shown(page), shown(page).startsWith("Brush(2,255) Pen"));
    // the card's second row, first colour
    page = set(page, "SetBackgroundColorImage", "ColorCard.x", "5", "ColorCard.y", "16");
    // the pattern card's second pattern, 2
    page = set(page, "SetPattern", "patternImage.x", "20", "patternImage.y", "4");
    assertTrue(shown(page), shown(page).startsWith("Brush(2,255,16249847) Pen"));
    // the ninth, 12: there are no patterns 9 to 11
    page = set(page, "SetPattern", "patternImage.x", "132", "patternImage.y", "4");
    assertTrue(shown(page), shown(page).startsWith("Brush(12,255,16249847) Pen"));
    // its border: thickness, colour (the card's red at 49), line style (the card's second line, first style: 5)
    page = set(page, "SetPenThickness", "unit", "pixel", "pi_thickness", "3");
    page = set(page, "SetPenColorImage", "ColorCard.x", "49", "ColorCard.y", "5");
    page = set(page, "SetStyle", "penImage.x", "5", "penImage.y", "15");
    assertTrue(shown(page), shown(page).endsWith("Pen (3,5,16711680)"));

    // Cancel: the theme keeps the style it had
    String cancelled = follow(post(page, "map.graphics.RemoveStyleObjects.do", "buttonAction", "cancel")).body;
    assertTrue(cancelled, cancelled.contains("left unchanged"));
    assertEquals(before, shown(open(ok(WIZARD + "SetStyle").body, 0)));
  }

  @Test
  public void graduatedSymbolRestyledInTheSelectorAnImageByItsAddressTakenAndOneThatIsNoAddressRefused() throws Exception {
    WizardPagesTest.regionsByPopulation();
    String grad = ok(WIZARD + "CreateGradSymbol").body;
    String page = open(grad, 1);
    assertTrue(page, page.contains("name=\"shapeImage\""));
    page = set(page, "SetSymbolColorImage", "ColorCard.x", "93", "ColorCard.y", "5");
    // bold with a halo: 1 + 256
    page = set(page, "SetSymbolStyle", "symbolEffect", "1", "symbolBg", "256");
    page = set(page, "SetShape", "fontName", "MapInfo Symbols Unicode", "shapeImage.x", "12", "shapeImage.y", "12");
    assertTrue(shown(page), shown(page).matches("Symbol \\(\\d+,255,\\d+,\"MapInfo Symbols\",257,0\\)"));
    String refused = set(page, "SetShape", "symbolURL", "not an address");
    assertTrue(refused, refused.contains("ERROR_MALFORMEDURLEXCEPTION"));
    assertEquals(shown(page), shown(refused));
    assertEquals(shown(page), shown(open(okAndRefresh(page, grad), 1)));
    // an image that the server itself serves, given by its address, becomes the symbol
    String image = WebApp.url("ui/base/graphics/ColorCard.png");
    String taken = shown(set(open(grad, 1), "SetShape", "symbolURL", image));
    assertTrue(taken, taken.startsWith("Symbol (\"" + image + "\""));
  }

  @Test
  public void lineOfTheTryOutStyledAndKept() throws Exception {
    String page = tryOut(selector(), "stroke");
    assertEquals("Pen (1,26,255)", shown(page));
    page = set(page, "SetPenThickness", "unit", "point", "po_thickness", "40");
    page = set(page, "SetPenColorRGB", "red", "0", "green", "255", "blue", "0");
    assertEquals("Pen (40,26,65280)", shown(page));
    page = set(page, "SetPenColorImage", "ColorCard.x", "93", "ColorCard.y", "5");
    page = set(page, "SetStyle", "penImage.x", "145", "penImage.y", "15");
    String results = follow(post(page, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok")).body;
    // the card's second line (4 styles a line), third style: 7
    assertTrue(results, results.contains("<dt>pen</dt><dd>Pen (40,7,255)</dd>"));
  }

  @Test
  public void fontOfTheTryOutStyledAndKept() throws Exception {
    String page = tryOut(selector(), "font1");
    assertEquals("Font (\"Garamond\",7,14,8388736)", shown(page));
    page = set(page, "SetFontDescription", "fontName", "Verdana");
    // bold, underline, in a box of blue
    page = set(page, "SetFontStyle", "fontEffect", "1", "fontEffect", "4", "fontBg", "16", "bgColor", "255");
    assertEquals("Font (\"Verdana\",5,14,8388736,255)", shown(page));
    page = set(page, "SetFontColorImage", "ColorCard.x", "49", "ColorCard.y", "5");
    page = set(page, "SetFontBackgroundColorRGB", "red", "0", "green", "255", "blue", "0");
    assertEquals("Font (\"Verdana\",5,14,16711680,65280)", shown(page));
    page = set(page, "SetFontBackgroundColorImage", "ColorCard.x", "5", "ColorCard.y", "5");
    String results = follow(post(page, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok")).body;
    assertTrue(results, results.contains("<dt>font</dt><dd>Font (&#034;Verdana&#034;,5,14,16711680,16777215)</dd>"));
  }

  @Test
  public void rangeColouredInTheSelectorComesBackToTheTheme() throws Exception {
    String style = rangedStyle();
    String page = open(style, 0);
    String key = Project.map();
    assertTrue(page, page.contains("Region: "));
    page = follow(post(page, "map.graphics.SetForegroundColorRGB.do", "red", "0", "green", "0", "blue", "255")).body;
    // the ranged style page, as the selector's OK refreshes it: the first range's sample in its new blue
    String refreshed = okAndRefresh(page, style);
    assertTrue(pixels(image(refreshed, "map.tools.themes.StyleOverview.do?style=0"), 0x0000FF) > 20);
    ok(WIZARD + WizardPagesTest.link(refreshed, "InsertNewTheme"));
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
    String page = tryOut(selector(), "compatible");
    assertTrue(page, page.contains("name=\"symbolSize\" value=\"14\""));
    String resized = follow(post(page, "map.graphics.SetSymbolSize.do", "symbolSize", "30")).body;
    String results = follow(post(resized, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok")).body;
    assertTrue(results, results.contains("<dt>symbol</dt><dd>Symbol (34,0,30)</dd>"));

    page = tryOut(selector(), "compatible");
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

package com.obbelio.map.graphics.samples;

import com.obbelio.map.graphics.SupportedCharHelper;
import com.obbelio.servlets.MainServlet;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.util.DoublePoint;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible for sending symbols back to the client to select a
 * symbol. It handles the presentation of font symbols and custom bitmap
 * symbols.<br>
 * <br>
 * Font symbols are drawn from a MapBasic definition such as
 * <ul>
 * <li>Symbol (34,0,18,"MapInfo Weather",0,0)</li>
 * </ul>
 * Custom symbols are images scaled to the feature size of 24 points.
 */
public class SymbolSelectionImageBuilderCommand extends
    AbstractSelectionImageBuilderCommand {
  private static Log log = LogFactory
      .getLog(SymbolSelectionImageBuilderCommand.class);
  /**
   * Default symbol feature size.
   */
  public static final int FEATURE_SIZE = 24;

  /** The number of symbol rows in the image. */
  private int numberOfSymbolsRow = 5;
  /** Contains the shapes of the images placed in the image to display. */
  private Object[] shapes;

  /**
   * Builds and Draws the image once the parameters have been set..
   */
  public void execute() {

    try {

      if (!imageInCache()) {

        init();

        addFeaturesToAnnotationLayer();

        render();

      } else {

        setImageReferenceToImage();
      }

    } catch (Exception ex) {

      log.error("", ex);
    }

  }

  /**
   * Calculates the image size for this command image. This is a function of the
   * number of symbols of the font.
   */
  public void calculateImageSize() {

    if (fontName.equals("Custom symbols")) {
      shapes = SupportedCharHelper.getSupportedBitmap();
    } else {
      shapes = SupportedCharHelper.getSupportedChar(fontName);
    }

    numberOfSymbolsRow = shapes.length / 8 % 100 + 1;

    imageHeigth = FEATURE_SIZE * (numberOfSymbolsRow + 2);
    imageWidth = 216;

  }

  /**
   * Add features to the annotation table so that the image displayed is
   * correct.
   *
   * @throws Exception
   *           can not access the annotation layer
   */
  protected void addFeaturesToAnnotationLayer() throws Exception {
    Rendition rendition = RenditionImpl.getDefaultRendition();

    if (fontName.equals("Custom symbols")) {

      addCustomSymbolFeaturesToAnnotationLayer();

    } else {

      int count = 0;

      // spacing between symbols
      int between = FEATURE_SIZE;
      for (int i = numberOfSymbolsRow; i >= 0; i--) {

        for (int j = 0; j < 8 && count < shapes.length; j++, count++) {

          double[] points = {(j + 1) * between, (i + 1) * between};

          PrimaryKey pk = new PrimaryKey(new Attribute("pat" + i + "" + j));

          rendition = RenditionImpl.getDefaultRendition();
          String definition = "Symbol (" + (String) shapes[count]
              + ",0,18,\"" + fontName + "\",0,0)";

          rendition = RenditionFactory.createFromMapBasic(definition);

          alayer.addFeature(mapj.getFeatureFactory().createPoint(
              new DoublePoint(points), rendition, null, pk));
        }
      }
    }
  }

  /**
   * Adds custom symbol features to the annotation layer.
   *
   * @throws Exception
   *           can't access the symbol layer.
   */
  private void addCustomSymbolFeaturesToAnnotationLayer() throws Exception {
    Rendition rendition = RenditionImpl.getDefaultRendition();

    int count = 0;

    int between = FEATURE_SIZE;
    for (int i = numberOfSymbolsRow; i >= 0; i--) {

      for (int j = 0; j < 8 && count < shapes.length; j++, count++) {

        double[] points = {(j + 1) * between, (i + 1) * between};
        PrimaryKey pk = new PrimaryKey(new Attribute("kor" + i + "" + j));
        rendition = RenditionImpl.getDefaultRendition();
        setRenditionForBitmapSymbol(rendition, (String) shapes[count]);
        alayer.addFeature(mapj.getFeatureFactory().createPoint(
            new DoublePoint(points), rendition, null, pk));
      }
    }
  }

  /**
   * Sets the rendition for a bitmap symbol.
   *
   * @param rendition
   *          to set
   * @param image
   *          to affix to rendition
   */
  private void setRenditionForBitmapSymbol(Rendition rendition, String image) {
    try {

      int size = FEATURE_SIZE;
      int color = 16711680;
      int rotation = 0;

      rendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.IMAGE);
      URI uri = null;

      if (image.startsWith("http")) {

        uri = new URI(image);

      } else {

        File file = new File(image);

        // fall back to the gif version of the image
        if (!file.exists()) {
          file = new File(image.substring(0, image.length() - 3) + "gif");
        }

        uri = file.toURI();
      }

      if (uri != null) {
        rendition.setValue(Rendition.SYMBOL_URL, uri.toString());
      }

      Image img = Toolkit.getDefaultToolkit().getImage(uri.toURL());

      MediaTracker imageTrack = new MediaTracker(MainServlet.COMPONENT);

      imageTrack.addImage(img, 0);
      imageTrack.waitForID(0);

      int width = img.getWidth(MainServlet.COMPONENT);
      if (imageTrack.isErrorID(0) || width <= 0) {
        log.error("Unable to load symbol image " + uri);
        return;
      }

      double scale = (double) size / width;

      // scale the image to the symbol size
      AffineTransform t = new AffineTransform();
      t.scale(scale, scale);
      rendition.setValue(Rendition.SYMBOL_TRANSFORM, t);
      rendition.setValue(Rendition.SYMBOL_BACKGROUND_OPACITY, new Float(1.0));
      rendition.setValue(Rendition.SYMBOL_FOREGROUND_OPACITY, new Float(1.0));

    } catch (Exception e) {
      log.error("", e);
    }
  }

  /**
   * {@inheritDoc}
   * @see com.obbelio.servlets.Command#isReadyToCallExecute()
   */
  public boolean isReadyToCallExecute() {
    if (fontName != null) {
      return true;
    }
    return false;
  }

}

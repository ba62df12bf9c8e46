/*
 * Base for commands that draw a sample image for a font name onto a BufferedImage the caller
 * supplies. init creates a MapJ session with one annotation layer. render fits the map bounds to
 * the image size, draws the map into the image and stores it in a static table keyed by font name.
 * setImage stores the image and then runs execute, which subclasses override. The table is shared
 * by every instance until clearSelectedImageCash empties it.
 */
package com.obbelio.map.graphics.samples;

import com.obbelio.servlets.Command;
import com.obbelio.util.ImageEncoder;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractSelectionImageBuilderCommand implements
		SelectionImageBuilder, Command {

	private static Log log = LogFactory
			.getLog(AbstractSelectionImageBuilderCommand.class);

	/**
	 * Created by init; render uses it, so init must run before render.
	 */
	protected MapJ mapj = null;

	/** Annotation layer */
	protected FeatureLayer alayer = null;

	/**
	 * Also the key of the image cache; Hashtable rejects null keys, so with a null fontName render
	 * skips caching while imageInCache and setImageReferenceToImage throw NullPointerException.
	 */
	protected String fontName = "MapInfo Cartographic";

	/**
	 * Zero means not yet computed; the getters then call calculateImageSize.
	 */
	protected int imageWidth = 0;

	protected int imageHeigth = 0;

	protected java.awt.image.BufferedImage image;

	private static Hashtable imageReferences = new Hashtable();

	public void execute() throws Exception {

	}

	public void init() throws Exception {
		mapj = new MapJ();
		mapj.setDisplayCoordSys(CoordSys
                .createFromMapBasic("CoordSys NonEarth Units \"mm\""));

		AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper();

		AnnotationTableDescHelper atdh = new AnnotationTableDescHelper("obbelio");
		LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
		// Adds an annotation layer named obbelio, backed by a local annotation provider, and keeps
		// it in alayer.
		alayer = (FeatureLayer) mapj.getLayers().addLayer(dpr, atdh, "obbelio");

	}

	/**
	 * Device bounds and map bounds are the same rectangle, so one map unit is one pixel: a 40 by
	 * 20 image gives map bounds (0,0)-(40,20).
	 */
	public void render() throws Exception {
		// define device bounds and bounds
		mapj.setDeviceBounds(new DoubleRect(0, 0, imageWidth, imageHeigth));
		mapj.setBounds(new DoubleRect(0, 0, imageWidth, imageHeigth));

		// create a renderer drawing on the image's graphics
		java.awt.Graphics2D g2d = (java.awt.Graphics2D) image.getGraphics();
		try {
			com.zalberio.graphics.LocalRenderer renderer = new com.zalberio.graphics.LocalRenderer(
					g2d);

			// create an ImageRequestComposer object
			ImageRequestComposer imageRC = com.zalberio.xmlprot.mxtj.ImageRequestComposer
					.create(mapj, 256, java.awt.Color.white, "image/gif");
			// render the map
			renderer.render(imageRC);
		} finally {
			// Disposed in finally so the graphics context is released even when rendering throws.
			g2d.dispose();
		}
		// put the reference of the rendered image in a cash
		if (fontName != null) {
			// Replaces any image already stored under this font name.
			imageReferences.put(fontName, image);
		}
	}

	/**
	 * Encodes the image as GIF twice, once to a fixed file and once to an in-memory buffer;
	 * failures are logged, not thrown.
	 */
	private void toFile(BufferedImage image) {
		FileOutputStream os = null;
		ByteArrayOutputStream baos = null;
		try {
			// store the image in the file system
			os = new java.io.FileOutputStream(new java.io.File(
					"c:/TEMP/TEST.gif"));
			ImageEncoder imageEncoder = new ImageEncoder("image/gif", 1f);

			imageEncoder.encode(image, os);

			// convert the image in a ByteArrayOutputStream
			baos = new ByteArrayOutputStream();
			imageEncoder.encode(image, baos);

			image.flush();

		} catch (Exception e) {
			log.error(e);
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				log.error(e);
			}

		}

	}

	protected boolean imageInCache() {
		return imageReferences.containsKey(fontName);
	}

	// if the image was already rendered the reference is retrieved from the
	// cache
	protected void setImageReferenceToImage() {
		image = (BufferedImage) imageReferences.get(fontName);
	}

	public boolean isReadyToCallExecute() {
		return true;
	}

	public void reset() {

	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
		calculateImageSize();

	}

	public int getImageWidth() {
		if (imageWidth == 0) {
			calculateImageSize();
		}
		return imageWidth;
	}

	public int getImageHeigth() {
		if (imageHeigth == 0) {
			calculateImageSize();
		}
		return imageHeigth;
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Exceptions from execute are logged and swallowed, so getImage then returns the image in
	 * whatever state drawing left it.
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
		// we have an image create the content now.
		try {
			execute();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	public static void clearSelectedImageCash() {
		imageReferences.clear();
	}

}

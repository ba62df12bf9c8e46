package com.obbelio.map.graphics.samples;

import com.obbelio.map.util.RenditionUtil;
import com.obbelio.servlets.Command;
import com.obbelio.servlets.MainServlet;
import com.obbelio.util.ImageEncoder;
import com.obbelio.util.Tools;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.RenditionFactory;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.Rendition;
import com.zalberio.graphics.RenditionImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class renders a preview image of a style (rendition)
 * <br>
 * ex: Brush (2,16711680,16777215) Pen (1,2,0)<br>
 * ex: Brush (4,16711680,16777215) Pen (1,1,0)
 * <br><br>
 * The rendition may be given as XML or as a MapBasic string. Several
 * renditions separated by "&amp;&amp;" are stacked into one image.
 * <br>
 * It outputs the image to an OutputStream<br>
 * <br>
 * references keep the bytes of all generated images, indexed by rendition,
 * dimension and points.<br>
 */
public class StyleOverviewImageImageCommand implements Command {

	private static Log log = LogFactory.getLog(StyleOverviewImageImageCommand.class);

	// default mimetype
	private static String mimetype = "image/png";

	private static float  quality = 1.0f;

	private int[] points = null;

	// default transparent
	private int backgroundColor = new java.awt.Color(0xca, 0xca, 0xca, 0).getRGB();

	// output stream to send the result to.
	private OutputStream os = null;

	// a rendition String must be passed to generate output
	private String renditionKey = null;

	// ex: dimension to generate output to. i.e. 100x100
	private int[] dim = null;

	// map of rendition key to image bytes
	private static java.util.Hashtable references = new java.util.Hashtable();

	private String text = "Aa";

	private String[] renditionKeysStack = null;


	// Creates a MapJ with an annotation layer to draw the features in.
	private static MapJ createMapJ() throws Exception {

		MapJ mapj = new MapJ();

		// add annotation layer
		String annotationLayerName = "obbelio";

		TableInfoImpl tableInfo = new TableInfoImpl(annotationLayerName
		        , mapj.getDisplayCoordSys()
		        , new String[]{ "Label" }
		        , new int[]{ 7 }
		        , 1
		        , new int[]{ 0 }
		        , false
		);
		AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper(tableInfo);
		AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(annotationLayerName);
		LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
		FeatureLayer alayer = (FeatureLayer) mapj.getLayers().addLayer(dpr
		        , atdh
		        , annotationLayerName);

		return mapj;

	}


	/**
	 * is readyToCallExecute method
	 */
	public boolean isReadyToCallExecute() {
		return true;
	}

	/**
	 * reset method.
	 */
	public void reset() {
		os = null;
		renditionKey = null;
		dim = null;
	}


	/*
	 * Grab the key that is used to index the image reference. It uses the
	 * renditionKey, dim array and points to generate a key.
	 *
	 * @return key
	 */
	private String getKey() {
		return renditionKey + (dim != null ? (dim[0] + "" + dim[1] + "") : "")
		        + ((points != null) ? (points + "") : "");
	}


	/*
	 * Check if the request has been serviced before. If it has not, return false
	 * and proceed to service the request.
	 *
	 * @return true is the request has been serviced before.
	 */
	public boolean checkRefs() throws Exception {
		// check if references contain that key
		if ((references.get(getKey()) != null) && (references.get(getKey()) != null)) {

			// simply retrieve bytes from hashtable and send them to the
			// OutputStream
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				baos.write((byte[]) references.get(getKey()), 0,
					((byte[]) references.get(getKey())).length);
				baos.writeTo(os);
			} finally {
				if (baos != null) {
					baos.close();
				}
			}

			// say its been in the server's cache.
			return true;
		}

		// go ahead and run execute since image wasn't cached
		return false;
	}


	/*
	 * Get a list of all references in memory.
	 *
	 * @return the references.
	 */
	public static java.util.Map getRefs() throws Exception {
		return references;
	}


	/**
	 * Execute method. Builds the renditions and renders them into the image.
	 */
	public void execute() throws Exception {


		List<Rendition> renditionList = new ArrayList<Rendition>();

		// check to see if an array of rendition exists also. Stack will take
		// precedence.
		if (renditionKeysStack != null) {
			renditionList = getRenditionsStack(renditionKeysStack);
			log.info("Processing stacked style: " + renditionKeysStack[0]);
		} else if (renditionKey != null) {
			renditionList = getRenditionsStack(new String[]{ renditionKey });
		} else {
			renditionList.add(RenditionImpl.getDefaultRendition());
		}

		// now do the actual building and storing of images
		render(renditionList);


	}


	/**
	 * Render the output.
	 *
	 * @param renditionList
	 * @throws Exception
	 */
	private void render(List<Rendition> renditionList) throws Exception {

		PrimaryKey pk = null;

		BufferedImage image = null;

		ByteArrayOutputStream baos = null;
		MapJ mapj = createMapJ();
		FeatureLayer alayer = (FeatureLayer) mapj.getLayers().get(0);

		try {

			boolean notSized = false;

			// iterate through set of rendition to blend
			for (int i = 0; i < renditionList.size(); i++) {
				Rendition rendition = (Rendition) renditionList.get(i);

				// associate primary key with attribute
				pk = new PrimaryKey(new Attribute("bob" + (1000 - i)));

				if (dim == null) {
					dim = getDimension(rendition);
					notSized = true;
				}

				// now set image
				mapj.setDeviceBounds(new DoubleRect(0.0, 0.0, dim[0], dim[1]));

				// build each feature.
				this.buildFeature(mapj, alayer, rendition, pk);
			}

			// device bounds is area of image that you want to handle
			DoubleRect deviceBounds = mapj.getDeviceBounds();

			image = new BufferedImage(dim[0], dim[1], BufferedImage.TYPE_INT_ARGB);

			Graphics2D g2d = (Graphics2D) image.getGraphics();
			LocalRenderer renderer = new LocalRenderer(g2d);

			java.awt.Color color = new java.awt.Color(backgroundColor);

			// start timing
			long time = System.currentTimeMillis();

			ImageRequestComposer imageRC = ImageRequestComposer.create(
			        mapj, 16777216, new java.awt.Color(color.getRed(), color.getGreen(),
			                color.getBlue(), 0), mimetype);

			renderer.render(imageRC.build());
			g2d.dispose();

			ImageEncoder imageEncoder = new ImageEncoder(mimetype, quality);
			imageEncoder.encode(image, os);

			// also save bytes to hashtable of references. Use key.
			baos = new ByteArrayOutputStream();

			imageEncoder.encode(image, baos);

			log.debug(
			        "StyleOverviewImageImageCommand.render.time(" + (System.currentTimeMillis() - time)
			                + ")");
			if (notSized) {
				dim = null;
			}

			// add to image cache
			references.put(getKey(), baos.toByteArray());

			image.flush();
			image = null;

		} catch (Exception ex) {

			log.info("render: Setting break for debugging");

		} finally {

			if (baos != null) {
				baos.close();
			}

			if (os != null) {
				os.close();
			}
		}
	}


	/*
	 * This method will build a region, line or point depending on the rendition
	 * passed in.
	 */
	private void buildFeature(MapJ mapj, FeatureLayer aLayer, Rendition rendition
	        , PrimaryKey pk) throws Exception {

		Object propSYMBOL_STRING = rendition.getValue(Rendition.SYMBOL_STRING);

		Object propFONT_FAMILY = rendition.getString(Rendition.FONT_FAMILY);

		Object propSYMBOL_MODE = rendition.getValue(Rendition.SYMBOL_MODE);

		Object propSYMBOL_URL = rendition.getString(Rendition.SYMBOL_URL);

		Object propFILL = rendition.getValue(Rendition.FILL);

		// check if this is a font rendition then paint character in the middle
		// of the image
		if ((propSYMBOL_STRING == null) && (propFONT_FAMILY != null)) {

			buildFontFeature(mapj, aLayer, rendition, pk);

		} else if ((propSYMBOL_MODE != null) || (propSYMBOL_URL != null)) {

			buildSymbolFeature(mapj, aLayer, rendition, pk);

		} else if (rendition.getValue(Rendition.FILL) != null) {

			// else if interior is, build a region.
			buildRegionFeature(mapj, aLayer, rendition, pk);

		} else {

			buildLineFeature(mapj, aLayer, rendition, pk);

		}

	}

	/*
	 * This method will build a font feature
	 */
	private void buildFontFeature(MapJ mapj, FeatureLayer aLayer, Rendition labelRendition
	        , PrimaryKey pk) throws Exception {

		Rendition featureRendition = RenditionFactory.createFromMapBasic(
		        "Symbol (32,255,12,\"MapInfo Cartographic\",0,0)");
		Attribute attribute1 = new Attribute(text);

		Attribute[] attributes = new Attribute[1];
		attributes[0] = attribute1;

		Feature feature = mapj.getFeatureFactory().createPoint(new DoublePoint(0.0, 0.0)
		        , featureRendition, labelRendition, attributes, pk);

		setLabelProperties(aLayer);
		aLayer.addFeature(feature);
		aLayer.setAutoLabel(true);
	}

	/*
	 * This method will build a symbol feature
	 */
	private void buildSymbolFeature(MapJ mapj, FeatureLayer aLayer, Rendition rendition
	        , PrimaryKey pk) throws Exception {

		Feature feature = mapj.getFeatureFactory().createPoint(new DoublePoint(0.0, 0.0)
		        , rendition, null, new Attribute[]{ pk.getAttribute(0) }, pk);

		aLayer.addFeature(feature);
	}

	/*
	 * This method will build a region feature
	 */
	private void buildRegionFeature(MapJ mapj, FeatureLayer aLayer, Rendition rendition
	        , PrimaryKey pk) throws Exception {

		double[] list = null;

		if (points == null) {
			DoublePoint p1 = mapj.transformScreenToNumeric(new DoublePoint(5, dim[1] - 5));

			DoublePoint p2 = mapj.transformScreenToNumeric(new DoublePoint(dim[0] - 5
			        , dim[1] - 5));

			DoublePoint p3 = mapj.transformScreenToNumeric(new DoublePoint(dim[0] - 5, 5));

			DoublePoint p4 = mapj.transformScreenToNumeric(new DoublePoint(dim[0] / 2
			        , ((0) + (dim[1] / 3))));

			DoublePoint p5 = mapj.transformScreenToNumeric(new DoublePoint(5, 5));

			// bottom left, bottom right, top right, middle, top left, back to bottom left
			list = new double[]{ p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y, p5.x, p5.y
			                   , p1.x, p1.y };

		} else {

			list = new double[points.length];

			for (int i = 0; i < list.length; i = i + 2) {
				DoublePoint p = mapj.transformScreenToNumeric(new DoublePoint(points[i]
				        , points[i + 1]));

				list[i] = p.x;
				list[i + 1] = p.y;
			}

		}

		Feature feature = mapj.getFeatureFactory().createRegion(list, rendition, null
		        , new Attribute[]{ pk.getAttribute(0) }, pk);

		aLayer.addFeature(feature);

	}

	/*
	 * This method will build a line feature
	 */
	private void buildLineFeature(MapJ mapj, FeatureLayer aLayer, Rendition rendition
	        , PrimaryKey pk) throws Exception {

		DoublePoint p1 = mapj.transformScreenToNumeric(new DoublePoint(5, 5));

		DoublePoint p2 = mapj.transformScreenToNumeric(new DoublePoint(dim[0] - 5
		        , dim[1] - 5));

		DoublePoint p3 = mapj.transformScreenToNumeric(new DoublePoint(5, dim[1] - 5));

		DoublePoint p4 = mapj.transformScreenToNumeric(new DoublePoint(dim[0] - 5, 5));

		double[][] polyline = new double[2][];
		polyline[0] = new double[]{ p1.x, p1.y, p2.x, p2.y };

		// second diagonal: bottom left to top right
		polyline[1] = new double[]{ p3.x, p3.y, p4.x, p4.y };

		Feature feature = mapj.getFeatureFactory().createPolyLine(polyline, rendition, null
		        , new Attribute[]{ pk.getAttribute(0) }, pk);

		aLayer.addFeature(feature);

	}

	/**
	 * Sets the OutputStream.
	 *
	 * @param os
	 */
	public void setOutputStream(OutputStream os) {
		this.os = os;
	}


	/*
	 * Sets the key that will be used to index the image. Also checks
	 * the validity of the key.
	 *
	 * @param rendition
	 *                QuickMap XML or MapBasic rendition
	 *
	 */
	public void setRendition(String rendition) throws Exception {

		try {

			// a line style that is not a rendition xml is lowercased and its
			// "line" is changed into "Pen"
			if (rendition.toLowerCase().indexOf("rendition") == -1
                    && rendition.toLowerCase().indexOf("line") != -1) {
                rendition = rendition.toLowerCase();
                rendition = Tools.replace(rendition, "line", "Pen");
            }

            setRenditionKey(rendition);

		} catch (Exception ex) {

			// this is a mapbasic string
			setMapBasicString(rendition);
		}

	}


	/**
	 * Sets renditionKey
	 *
	 * @param renditionKey
	 */
	public void setRenditionKey(String renditionKey) throws Exception {
		if (!setMultipleRenditionKeys(renditionKey)) {
            RenditionUtil.create(renditionKey);

            this.renditionKey = renditionKey;

        } else {
            this.renditionKey = renditionKey;
        }
	}

	/**
	 * Sets the mapBasic string. This will convert the mapBasic string to xml,
	 * then verify the validity of the xml. It is then set to set the key that
	 * is used to index the generated image.
	 *
	 * @param key
	 *                mapBasic string. A null string is ignored; for an empty string a
	 *                default MapBasic string is used.
	 */
	public void setMapBasicString(String key) throws Exception {

		// if key is null, do nothing
		if (key == null) {
			return;
		}

		// set a default rendition for empty mapBasic string
		if (key.equals("")) {
			key = "Brush (1,16711935,16777215) Pen (1,1,0)";
		}

		setRenditionKey(RenditionUtil.toXml(RenditionUtil.createRendition(key)));

	}


	/**
	 * Set dimension of the image as (width, height).
	 *
	 * @param dim
	 *                image dimension
	 */
	public void setDim(int[] dim) {
		this.dim = dim;
	}


	/*
	 * Get the dimension of the image computed from the rendition.
	 *
	 * @param rendition
	 *
	 * @return the dimension.
	 */
	private int[] getDimension(Rendition rendition) throws Exception {

		double w;
		double h;

		if (rendition.getValue(Rendition.SYMBOL_MODE) != null) {

			if (rendition.getString(Rendition.SYMBOL_URL) != null) {

				String url = (String) rendition.getString(Rendition.SYMBOL_URL);

				Image img = Toolkit.getDefaultToolkit().getImage(new URL(url));

				MediaTracker imageTrack = new MediaTracker(MainServlet.COMPONENT);

				imageTrack.addImage(img, 0);
				imageTrack.waitForID(0);

				w = Math.round((img.getWidth(MainServlet.COMPONENT)));
				h = Math.round((img.getHeight(MainServlet.COMPONENT)));

				Object obj = rendition.getValue(Rendition.SYMBOL_TRANSFORM);

				if ((obj == null) || !(obj instanceof AffineTransform)) {
					obj = null;
				} else {
					// apply the scale of the symbol transform
					AffineTransform at = (AffineTransform) obj;

					w = (int) Math.round((w * at.getScaleX()));
					h = (int) Math.round((h * at.getScaleY()));
				}


			} else {

				Object obj = rendition.getValue(Rendition.FONT_SIZE);

				if (obj == null) {
					w = 10;
					h = 10;
				} else {

					if (obj instanceof Distance) {
						int size = 25;

						if (((Distance) obj).getLinearUnit().equals(LinearUnit.point)) {
							size = (int) ((Distance) obj).getScalarValue();
						}

						w = size;
						h = size;
					} else {

						int size = rendition.getInteger(Rendition.FONT_SIZE);
						w = size;
						h = size;

					}

				}


			}

		} else {
			w = 25;
			h = 25;
		}

		return new int[]{ (int) Math.round(w), (int) Math.round(h) };
	}


	private void setLabelProperties(FeatureLayer annotationLayer) throws Exception {
		com.zalberio.mapj.LabelProperties labelProps = annotationLayer.getLabelProperties();
		labelProps.setHorizontalAlignment(com.zalberio.mapj.LabelProperties.HORIZ_ALIGN_LEFT);
		labelProps.setLabelExpression(annotationLayer.getTableInfo().getColumnName(0));
		labelProps.setLineLabelHorizontal(true);
		labelProps.setVerticalAlignment(com.zalberio.mapj.LabelProperties.VERT_ALIGN_TOP);
		labelProps.setOffset(new DoublePoint(0, 0));
		labelProps.setMultiLineTextMode(com.zalberio.mapj.LabelProperties.MULTILINE_TEXT_COMPUTE);
		labelProps.setHorizontalAlignment(com.zalberio.mapj.LabelProperties.HORIZ_ALIGN_CENTER);
	}



	private Rendition getDefaultRendition() throws Exception {
		Rendition labelRendition = new RenditionImpl();
		labelRendition.setValue(Rendition.FONT_FAMILY, "Helvetica");
		labelRendition.setValue(Rendition.FONT_SIZE, 12);
		labelRendition.setValue(Rendition.FONT_WEIGHT, new Float(1.5));
		labelRendition.setValue(Rendition.FONT_STYLE, Rendition.FontStyle.NORMAL);
		labelRendition.setValue(Rendition.SYMBOL_MODE, Rendition.SymbolMode.FONT);
		labelRendition.setValue(Rendition.SYMBOL_FOREGROUND, java.awt.Color.black);
		labelRendition.setValue(Rendition.SYMBOL_BACKGROUND, java.awt.Color.white);
		labelRendition.setValue(Rendition.FILTER_EFFECTS, Rendition.FilterEffects.NONE);
		return labelRendition;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}


	public void setPoints(int[] points) {
		this.points = points;
	}

	public void setText(String text) {
		this.text = text;
	}


	private List<Rendition> getRenditionsStack(String[] renditionKeys) {

		List<Rendition> renditionsStack = new ArrayList<Rendition>();

		for (String key : renditionKeys) {
			renditionsStack.add(RenditionUtil.create(key));
		}

		return renditionsStack;
	}

	/**
	 * Set multiple style keys by splitting up the string on "&&".
	 * @param renditionKey
	 * @return true if the key holds at least two style keys, otherwise false.
	 */
	private boolean setMultipleRenditionKeys(String renditionKey) {
		String[] keys = renditionKey.split("&&");
		if ( keys.length < 2 ) {
	        return false;
        }
		renditionKeysStack = keys;
		return true;
	}

	
	
	public static void main(String[] s) throws Exception {
		
		String testString = "This is a test && This is a string && This test is testing strings";
		
		String[] keys = testString.split("&&");
		
		FileOutputStream fos = new FileOutputStream(new File("c:/test.png"));
		fos.close();
	}
}

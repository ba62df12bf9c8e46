package com.obbelio.map.dp.advancedstyle;

import com.obbelio.map.loader.VisualDescriptionRenditionBuilder;
import com.obbelio.map.om.AbstractTableLayer;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.util.LayerOverrideUtil;
import com.obbelio.map.util.MapBasicStyleUtils;
import com.obbelio.map.util.TranslucidityUtils;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.graphics.Rendition;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Feature set that chains the child feature sets in list order. The child at position fsIndex is
 * drawn with the style at the same position in the layer's style list, so later children are
 * painted over earlier ones.
 */
public class AdvancedStyleFeatureSetImpl implements FeatureSet {

	private static Log log = LogFactory.getLog(AdvancedStyleFeatureSetImpl.class);
	private List<FeatureSet> featureSetList = null;
	private AdvancedStyleTableDescHelper tdh;
	/**
	 * Index of the child feature set being read, also used as the index into the style list. It
	 * only moves forward, which is why rewind is not supported.
	 */
	private int fsIndex = 0;
	
	private double[] maximums;
	StyleStack featureStack;

	public AdvancedStyleFeatureSetImpl(List<FeatureSet> fsList, AdvancedStyleTableDescHelper tableDescHelper) {
		this(fsList,tableDescHelper,null);
	}

	//constructor used by advanced style
	public AdvancedStyleFeatureSetImpl(List<FeatureSet> fsList, AdvancedStyleTableDescHelper tableDescHelper,
			double[] maximums) {

		this.featureSetList = fsList;
		this.tdh = tableDescHelper;
		this.maximums = maximums;
		this.featureStack = new StyleStack();
	}

	@Override
	public void dispose() throws Exception {
		for (FeatureSet featureSet : featureSetList) {
			featureSet.dispose();
		}

	}

	/**
	 * This is used to generate different styles for the layer.  For example, 
	 * get the feature from the first table and rendering; then get feature from the second
	 * table and render on the top of the first, and so on.
	 */
	@Override
	public Feature getNextFeature() throws Exception {

		Feature feature = null;
		// A null from getFeatureForStyle means the feature is skipped, so the loop reads the next
		// one. For a hidden layer every remaining feature is read and discarded, and null is
		// finally returned.
		while (feature == null) {
			// When the current child is exhausted, the following children are tried in order
			// until one yields a feature.
			feature = featureSetList.get(fsIndex).getNextFeature();
			if (feature == null) {
				fsIndex++;
				while (fsIndex < featureSetList.size()) {
					feature = featureSetList.get(fsIndex).getNextFeature();
					if (feature != null)
						break;
					fsIndex++;
				}

			}

			if (feature == null) // we are done with all child feature set.
				break;

			feature = getFeatureForStyle(feature);
		}
		return feature;
	}

	@Override
	public Rendition getRendition() throws Exception {
		//return rendition is null by default.
		return null;
	}

	@Override
	public TableInfo getTableInfo() throws Exception {

		// Table info comes from the first child, so the list must not be empty.
		return this.featureSetList.get(0).getTableInfo();

	}

	@Override
	public boolean isRewindable() {

		// Iteration cannot restart because fsIndex is never reset.
		return false;
	}

	@Override
	public void rewind() throws Exception {
		throw new RuntimeException("Not implemented!");

	}

	/**
	 * Gets feature with new rendition from the layer's style list for rendering.
	 * Returns null when the layer is hidden or has no style for the current feature set.
	 */
	private Feature getFeatureForStyle(Feature feature) {
		AbstractTableLayer layer = (AbstractTableLayer) this.tdh.getLayerInterface();
		if (!layer.isVisible()) {
			return null;
		}

		List<VisualDescription> stylesList = LayerOverrideUtil.getVisualDescsList(layer, tdh.getMapWrapper());
		if (stylesList != null){
			// Features of child sets beyond the end of the style list are dropped. With no style
			// list at all, style stays null and the feature is copied with its own rendition.
			if(fsIndex>= stylesList.size()) return null;
		}

		float alpha = LayerOverrideUtil.getAlpha(layer, tdh.getMapWrapper());
		VisualDescription style = stylesList != null ? stylesList.get(fsIndex) : null;

		return createFeatureImpl(feature, style, tdh
				.getWorkspace().getScreenResolution(), alpha);
	}

	/**
	 * Creates a new feature with the rendition set using the given parameters.
	 */
	public static FeatureImpl createFeatureImpl(Feature feature,
			VisualDescription desc, int resolution, float alpha) {

		FeatureImpl newFeature = null;
		// No style means a plain copy of the feature. If the copy fails, null is returned and the
		// feature is skipped.
		if (desc == null) {
			try {
				return new FeatureImpl(feature);
			} catch (Exception ex) {
				log.debug("createFeatureImpl: " + ex.getMessage(), ex);
			}
			return newFeature;
		}
		// Narrowed to the parts used by this geometry. Null for an unknown geometry type, and then
		// this method returns null.
		desc = getRenditionForGeometryType(feature, desc);
		if (desc != null) {
			try {
				newFeature = new FeatureImpl(feature);
				VisualDescriptionRenditionBuilder renditionBldr = new VisualDescriptionRenditionBuilder(
						resolution, desc);

				Rendition rend = renditionBldr.getRendition();

				// Translucency is applied only for a positive alpha. Zero or below keeps the built
				// rendition as is.
				if (alpha > 0f) {
					rend = TranslucidityUtils.setSubAlpha(rend, alpha, null,
							false);
				}

				newFeature.setRendition(null);
				newFeature.setRendition(rend);

			} catch (Exception ex) {
				log.debug("createFeatureImpl: " + ex.getMessage(), ex);
			}
		}
		return newFeature;
	}

	/**
	 * Determines the type of geometry of the feature, calls
	 * getRenditionForGeometryType(int geomType, VisualDescription desc) and returns the results.
	 */
	public static VisualDescription getRenditionForGeometryType(Feature feature, VisualDescription desc) {
		VisualDescription geomDesc = null;

		try {

			// A failure here, for example a feature without geometry, is logged and yields null.
			Geometry geom = feature.getGeometry();

			geomDesc = getRenditionForGeometryType(geom.getType(), desc);

		} catch (Exception ex) {

			log.info("Error getting geometry type for feature: "
					+ ex.getMessage());
		}
		return geomDesc;
	}

	/**
	 * Builds a new description holding only the values required by the specified
	 * geometry type; missing values are replaced by defaults. The symbol for a point,
	 * the pen and brush for a polygon, and the line for line features.
	 */
	public static VisualDescription getRenditionForGeometryType(int geomType, VisualDescription desc) {

		VisualDescription geomDesc = null;

		try {

			// Type 1 is point, 2 is line, 3 is polygon. Each branch copies only the matching style
			// parts, so unrelated settings from the source description never reach the rendition.
			switch (geomType) {

			case Geometry.TYPE_POINT: { // point
				if (desc.getSymbol() != null) {
					geomDesc = new VisualDescription();
					geomDesc.setSymbol(desc.getSymbol());
				} else {
					geomDesc = new VisualDescription();
					geomDesc.setSymbol(Symbol.getDefaultSymbol());
				}
				break;
			}
			case Geometry.TYPE_LINE: { // line
				if (desc.getLine() != null) {
					geomDesc = new VisualDescription();
					geomDesc.setLine(desc.getLine());
				} else {
					geomDesc = new VisualDescription();
					geomDesc.setLine(Line.getDefaultLine());
				}

				break;
			}
			case Geometry.TYPE_REGION: { // polygon
				// A polygon always gets both a pen and a brush. Whichever is missing is parsed
				// from a fixed MapBasic style string.
				geomDesc = new VisualDescription();
				if (desc.getPen() != null) {
					geomDesc.setPen(desc.getPen());
				} else {
					geomDesc.setPen(MapBasicStyleUtils.parsePen("Pen (1,1,0)"));
				}

				if (desc.getBrush() != null) {
					geomDesc.setBrush(desc.getBrush());
				} else {
					geomDesc.setBrush(MapBasicStyleUtils
							.parseBrush("Brush (1,16760960,16777215)"));
				}

				break;
			}
			// Unknown types leave geomDesc null, which drops the feature.
			default: {
				log
						.info("*****  isRenditionForGeometryType encountered feature with unknown geometry type: "
								+ geomType);
			}
			}
		} catch (Exception ex) {
			log.info("isRenditionForGeometryType: ");
		}
		return geomDesc;
	}
}

/*
 * Applies the layer options form stored in the session to one map layer, then returns a script
 * that refreshes the opener window, reloads its layer control and closes the dialog. process
 * drives the work and updates two views of the same layer side by side: the workspace model
 * (LayerInterface from the geoset) and the rendering layer (FeatureLayer from MapJ). It covers
 * transparency, re-insertion of an edited thematic, the global style override, display and label
 * zoom ranges, and label text, font, behavior and transparency. It reads the session attributes
 * layerOptionsForm, thematicInfos, currentTheme, styleOverride and fontStyle, and removes those it
 * consumes. The private helpers reach the map through the mapWrapper field, which process sets
 * before calling them.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.dp.advancedstyle.AdvancedStyleTableDescHelper;
import com.obbelio.map.loader.VisualDescriptionRenditionBuilder;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Font;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Overrideable;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.TableLayerOverride;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.om.WMSTableServer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.ZoomRange;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.obbelio.map.tools.themes.server.InsertNewThemeCommand;
import com.obbelio.map.tools.themes.server.RemoveThematicCommand;
import com.obbelio.map.tools.themes.server.ThematicInfos;
import com.obbelio.map.util.LabelExpressionUtils;
import com.obbelio.map.util.LayerOverrideUtil;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.map.util.RenditionsCacheUtil;
import com.obbelio.map.util.TranslucidityUtils;
import com.zalberio.dp.Geometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Struts map action whose process result is a script string run by the dialog page; the helpers
 * below are private steps of that one request, except the static haveThematicEnabled.
 */
public class ApplyLayerOptionsAction extends MapAction {
	private static final Log log = LogFactory
			.getLog(ApplyLayerOptionsAction.class);
	/**
	 * Per-request wrapper kept as instance state because setClassicStyle reads it instead of
	 * taking a parameter; process assigns it before any helper uses it.
	 */
	MapWrapper mapWrapper;

	/**
	 * Updates the new layer settings.
	 */
	public String process(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request,
			final HttpServletResponse response, final MapWrapper mapWrapper)
			throws IOException, ServletException {
		this.mapWrapper = mapWrapper;

		final StringBuffer script = new StringBuffer();
		final Workspace workspace = mapWrapper.getWorkspace();
		final Geoset geoset = workspace.getGeoset();
		final MapJ mapJ = mapWrapper.getMapJ();
		final LinearUnit unit = UnitFactory.createLinearUnit(geoset
				.getDisplayDistanceUnit());
		// Distance units come from the geoset's display unit so every Distance built later from
		// plain form numbers (zoom minimum and maximum) is in that unit.
		mapJ.setDistanceUnits(unit);
		Layers layers = mapJ.getLayers();
		// The same layerID parameter selects both the rendering layer and the model layer; when no
		// FeatureLayer has that id, the code below treats the model layer as a theme and reaches
		// its parent layer instead.
		FeatureLayer layer = (FeatureLayer) layers.get(request
				.getParameter("layerID"));
		LayerInterface layerI = geoset.findLayerByID(request
				.getParameter("layerID"));

		// The table is found by layer name and may be null; the raster and seamless checks below
		// test for that.
		Table table = mapWrapper.getWorkspace().getTable(layerI.getName());

		// here we will put all the logic to set the form items and display
		final LayerOptionsForm myForm = (LayerOptionsForm) request.getSession()
				.getAttribute("layerOptionsForm");

		// Transparency is a percent string; 0 and any negative value mean no translucency
		// (alphaDef stays -1), otherwise alphaDef is the opacity fraction, e.g. 30 gives 1 - 0.30
		// = 0.7 and 100 gives 0.
		int alpha = Integer.parseInt(myForm.getTransparency());
		if (alpha == 0)
			alpha = -1;
		float alphaDef = -1;
		if (alpha > 0) {
			alphaDef = (1 - (alpha / 100f));			
		}
		boolean themeAlphaApplied = false;
		// A thematic is pending only while thematicInfos is in the session; this branch inserts
		// currentTheme and sets its translucency itself.
		if (request.getSession().getAttribute("thematicInfos") != null) {
			final ThematicInfos themeInfos = (ThematicInfos) request
					.getSession().getAttribute("thematicInfos");
			ThemeLayer theme = (ThemeLayer) request.getSession().getAttribute(
					"currentTheme");
                        
                        // For pie and bar chart themes a fully transparent value (alphaDef exactly
                        // 0) is passed on as 0.0099 instead.
                        if ((theme instanceof PieChartTheme || theme instanceof BarChartTheme) && alphaDef == 0.0f) {
                            alphaDef = 0.0099f;
                        }
			// When editing, the old thematic is removed first; a removal failure is only logged
			// and insertion still goes ahead.
			if (themeInfos.isEditThematic()) {
				try {
					this
							.removeThematic(request, themeInfos, theme,
									mapWrapper);
				} catch (Exception e) {
					log.error("",e);
				}
			}
			theme.getName();
			final InsertNewThemeCommand insertCmd = new InsertNewThemeCommand();
			insertCmd.setTheme(theme);
			insertCmd.setMapWrapper(mapWrapper);
			insertCmd.setLayerID(themeInfos.getLayerID());

			// An insertion failure is rethrown as MapException carrying the workspace key; the
			// modification count rises only when execute succeeds.
			try {
				insertCmd.execute();
				mapWrapper.incModifCount();
			} catch (Exception e) {
				throw new MapException(mapWrapper.getWorkspace().getKey(), e);
			}
			// After insertion the model and rendering layers are looked up again through the
			// theme's own layer id, so every later step works on the inserted theme rather than
			// the layer named in the request.
			layerI = geoset.findLayerByID(theme.getLayerID());
			layers = mapJ.getLayers();
			layer = (FeatureLayer) layers.get(layerI.getLayerID() + "");
			TranslucidityUtils.setAlphaValueToThematic(theme, layer, alphaDef);

			// Marks translucency as done so setAlphaLayer further down is skipped for this
			// request.
			themeAlphaApplied = true;
			// The stored alpha is on a 0 to 255 scale: transparency 30 gives (int)(0.7 * 255) =
			// 178, 100 gives 0, and no translucency stores -1.
			if (alphaDef < 0) {
				layerI.setAlpha(-1);
			} else {
				layerI
						.setAlpha((int) ((alpha == 100 ? 0f : alphaDef) * 255f));
			}
		}
		// Selection themes get the same translucency mapping as thematics, applied to the
		// selection theme and its rendering layer.
		if (layerI instanceof SelectionTheme){
			final SelectionTheme st = (SelectionTheme) layerI;
			TranslucidityUtils.setAlphaValueToThematic(st, layer, alphaDef);
			if (alphaDef < 0) {
				st.setAlpha(-1);
			} else {
				st
						.setAlpha((int) ((alpha == 100 ? 0f : alphaDef) * 255f));
			}			
		}
		// Style chosen in the style dialog, or null when the user did not pick one.
		final VisualDescription desc = (VisualDescription) request.getSession()
				.getAttribute("styleOverride");

		// Everything about style, override and layer translucency needs the rendering layer, so it
		// is skipped when none was found.
		if (layer != null) {
			// A chosen style becomes the only visual description of the layer and drops any
			// per-override styles.
			if (desc != null) {
				((TableLayer) layerI).setVisualDescriptions(Arrays
						.asList(new VisualDescription[] { desc }));
				((TableLayer) layerI).setTableLayerOverrides(null);
			}
			// Classic style is written only for plain layers: stacked styles, raster tables,
			// symbol themes and WMS tables keep their own rendering.
			boolean isStacked = layer.getTableDescHelper() instanceof AdvancedStyleTableDescHelper;
			boolean isSeamless = (table != null && table.getMetadata().get(
					"\\IsSeamless") != null);
			boolean isSymbolTheme = layerI instanceof SymbolTheme;
			boolean isRaster = (table != null && (table instanceof RasterTable));
			boolean isWMSTable = table instanceof WMSTableServer;
			if (!isStacked &&  !isRaster && !isSymbolTheme && !isWMSTable) {
				// Locking the action makes the field assignment and the helper that reads the
				// field run together for one request at a time, since concurrent requests share
				// this instance.
				synchronized (this) {
					this.mapWrapper = mapWrapper;
					this.setClassicStyle(request, desc, layerI, layer, myForm);
				}
			}

			// now check the override checkbox
			if (myForm.getStyleOverride()) {
				// The consumed styleOverride is dropped from the session; with a stacked style
				// helper the override theme is first switched off here.
				request.getSession().removeAttribute("styleOverride");
				final ThemeList tl = layer.getThemeList();
				final OverrideTheme overrideTheme = (OverrideTheme) tl.getTheme("globaloverride564729001q");
				if (overrideTheme != null){
					if (layer.getTableDescHelper() instanceof AdvancedStyleTableDescHelper){
						overrideTheme.setEnabled(false);
					}
				}
			}

			final ThemeList tl = layer.getThemeList();
			final OverrideTheme overrideTheme = (OverrideTheme) tl
					.getTheme("globaloverride564729001q");

			// The override checkbox decides the display status, "Global" with the override theme
			// enabled or "Graphic" with it disabled.
			if (myForm.getStyleOverride()) {
				layerI.setDisplayStatus("Global");
				if (overrideTheme != null) {
					overrideTheme.setEnabled(true);
				}
			} else {
				if (overrideTheme != null) {
					overrideTheme.setEnabled(false);
				}
				layerI.setDisplayStatus("Graphic");
			}

			try {
				// Layer translucency is applied only when the thematic branch did not already
				// apply it; a failure is logged with the layer id and processing continues.
				if (!themeAlphaApplied) {
					TranslucidityUtils.setAlphaLayer(layerI, layer,
							"globaloverride564729001q", alphaDef,
							true);
				}
			} catch (Exception ex) {
				log.error(
						"Cannot apply translucidity. LayerId: "
								+ layerI.getLayerID(), ex);
			}
			List<TableLayerOverride> overrides = null;
			boolean overridesEnabled = myForm.getStyleOverride();

			//just symbols have rendering hints
			if ((! (layerI instanceof SymbolTheme)) && (overrides = ((TableLayer) layerI).getTableLayerOverrides()) != null){
				for (TableLayerOverride override : overrides) {
				 	override.setEnabled(overridesEnabled);				
				}
			}
		}
		// Display zoom range runs for every layer, including themes with no rendering layer of
		// their own.
		this.setDisplayZoomRange(mapJ, myForm, layerI, layer);

		if (layerI instanceof Labelable) {

			// Layable Implementation

			// CAUTION here !! we need to get the basisLabel for the arrangement
			// of the layer controls
			// and we have to get layerI for the indexes of the Label
			final BaseLabelProperties baseLabel = layer.getLabelProperties();

			// A font picked in the font dialog is applied once and then removed from the session.
			if (request.getSession().getAttribute("fontStyle") != null) {
				final Font font = (Font) request.getSession().getAttribute(
						"fontStyle");
				this.setLabelFont(myForm, layerI, font, baseLabel, layer);
				request.getSession().removeAttribute("fontStyle");
			}
			final Labelable labelLayer = (Labelable) layerI;
			// now check if checkbox item was defined to string "nothing"
			// no displaying
			// for labeling
			if (!(myForm.getLabelWith() == null)
					&& !myForm.getLabelWith().equals("")) {

				// if label is null
				if (labelLayer.getLabel() == null) {
					// set it to component and set the alignments to center and
					// center, defaulty
					labelLayer.setLabel(new Label());
					labelLayer.getLabel().setVisibility(true);
					this.resetOverrides(labelLayer, layer);

					labelLayer.getLabel().setHorizontalAlignment(
							Label.HORIZ_ALIGN_CENTER);
					labelLayer.getLabel().setVerticalAlignment(
							Label.VERT_ALIGN_CENTER);
					layer.getLabelProperties().setHorizontalAlignment(
							Label.HORIZ_ALIGN_CENTER);
					layer.getLabelProperties().setVerticalAlignment(
							Label.VERT_ALIGN_CENTER);
					layer.setAutoLabel(true);
				}
				this.setLabelWith(myForm, layerI, layer);

				// this is required again
				final LinearUnit unit2 = UnitFactory
						.createLinearUnit(geoset.getDisplayDistanceUnit());
				// Units are set again before the label zoom range, so the label Distances use the
				// geoset display unit.
				mapJ.setDistanceUnits(unit2);

				this.setLabelZoomRange(mapJ, myForm, layerI, baseLabel, layer);
				this.setLabelBehavior(myForm, layerI, layer, workspace);
			}
			// Label transparency uses the same percent mapping as layer transparency; a
			// non-numeric value leaves the label unchanged.
			if (myForm.getLabelTransparency() != null) {
				try {
					int alphaLabel = Integer.parseInt(myForm
							.getLabelTransparency());
					if (alphaLabel == 0)
						alphaLabel = -1;
					float alphaLabelDef = -1;
					if (alphaLabel > 0) {
						alphaLabelDef =(1 - (alphaLabel / 100F));						
					}
					TranslucidityUtils.setAlphaLabel(baseLabel, labelLayer
							.getLabel(), alphaLabelDef);
				} catch (NumberFormatException e) {
					// do nothing
				}
			}
		}
		// Clearing these attributes ends the dialog's state so the next options dialog starts
		// fresh.
		request.getSession().removeAttribute("layerOptionsForm");
		request.getSession().removeAttribute("currentTheme");
		request.getSession().removeAttribute("thematicInfos");
		// The returned script calls refreshMap and reloadLayerControl on the opener and then
		// closes the dialog; the layer id is escaped before it is placed inside the quoted
		// argument.
		script.append("opener.refreshMap();");
		script.append("opener.reloadLayerControl('"
				+ escapeJavaScriptString(request.getParameter("layerID")) + "');");
		script.append("close()");
		return script.toString();
	}

	/**
	 * Without a chosen style, the layer's current visual description is fetched through the
	 * mapWrapper field; the built rendition is serialized to XML, URL-encoded and turned into a
	 * cached rendition id stored in the session as "renditionId", and any failure there is only
	 * logged at debug level.
	 */
	private void setClassicStyle(HttpServletRequest request, VisualDescription desc,
			LayerInterface layerI, FeatureLayer layer,
			LayerOptionsForm myForm) {
		if (desc == null ){
			desc = LayerOverrideUtil.getVisualDescription(layerI, mapWrapper, true);
		}
		final VisualDescriptionRenditionBuilder bldr = this
				.setOverrideTheme(layerI, mapWrapper, myForm, desc);
		try {
			String renditionString = RenditionUtil.toXml(bldr.getRendition());			
			
			String renditionId = RenditionsCacheUtil.getRenditionID(request.getSession(), URLEncoder.encode(renditionString), desc).toString();
			request.getSession().setAttribute("renditionId",renditionId);			
		} catch (Exception ex) {
			log.debug("process: Failed to convert rendition to XML", ex);
		}		
	}
	
	/**
	 * Answers with UTF-8 HTML, except ISO-8859-1 for user agents that contain "Mozilla/4." but not
	 * "MSIE".
	 */
	protected String getResponseContentType(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");		
		String contentType = "text/html; charset=utf-8";
		if (userAgent != null && userAgent.indexOf("Mozilla/4.") != -1 && userAgent.indexOf("MSIE") == -1) {	//NS 4
			contentType = "text/html; charset=iso-8859-1";
        }
		return contentType;
	}

	/**
	 * Copies pen, brush, symbol and line from the description to the model, then writes the
	 * matching rendition into the layer's override theme, creating that theme if it does not
	 * exist; it returns the rendition builder, or null if an exception is thrown before the
	 * builder is created.
	 */
	private VisualDescriptionRenditionBuilder setOverrideTheme(
			LayerInterface li, MapWrapper mapWrapper,
			LayerOptionsForm myForm, VisualDescription desc) {

		VisualDescriptionRenditionBuilder vdrb = null;
		final Overrideable override = (Overrideable) li;
		override.setPen(desc.getPen());
		override.setBrush(desc.getBrush());
		override.setSymbol(desc.getSymbol());
		override.setLine(desc.getLine());		
		li.setDisplayStatus("Global");
		final Layers layers = mapWrapper.getMapJ().getLayers();
		final FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID()
				+ "");
		final ThemeList tl = layer.getThemeList();

		try {
			// The geometry type matters only when the override theme has no common rendition and
			// holds separate line, point and region renditions.
			int geom = MapJUtil.getGeometryType(mapWrapper.getWorkspace().getTable(li.getName()), layer);			
			vdrb = new VisualDescriptionRenditionBuilder(mapWrapper.getWorkspace().getScreenResolution(), desc);

			OverrideTheme overrideTheme = (OverrideTheme) tl
					.getTheme("globaloverride564729001q");
			if (overrideTheme != null) {
				// A common rendition replaces everything at once; otherwise only the rendition for
				// the table's geometry type is updated, and any other type leaves the theme
				// unchanged.
				if (overrideTheme.getCommonRendition() != null) {
					overrideTheme.getCommonRendition().set(vdrb.getRendition());
				} else {
					//overrideTheme has another type of renditions
					if (geom == Geometry.TYPE_LINE) {//line!
					    overrideTheme.getLineRendition().set(vdrb.getLineRendition());
					    
					} else {
						if (geom == Geometry.TYPE_POINT) {//point
							overrideTheme.getPointRendition().set(vdrb.getSymbolRendition());
							
						} else {
							if (geom == Geometry.TYPE_REGION) {//polygon!
								overrideTheme.getRegionRendition().set(vdrb.getRegionRendition());								
							}
						}
					}
				}				
			} else {
				// we have to make a new theme
				overrideTheme = new OverrideTheme(vdrb.getRegionRendition(),vdrb.getLineRendition(), 
										vdrb.getSymbolRendition(), "globaloverride564729001q");							
				// A new override theme takes its zoom limits from the rendering layer, but only
				// when the model layer is zoom-layered and has a zoom range.
				if (li.isZoomLayer() && li.getZoomRange() != null) {
					overrideTheme.setZoom(true);
					overrideTheme
							.setZoomMin(new Distance(layer.getMinZoom()));
					overrideTheme
							.setZoomMax(new Distance(layer.getMaxZoom()));
				} else {
					overrideTheme.setZoom(false);
				}
				tl.add(overrideTheme);
			}

			override.setBrush(desc.getBrush());
			override.setPen(desc.getPen());
			override.setLine(desc.getLine());
			override.setSymbol(desc.getSymbol());
			// The enabled flag and display status follow the override checkbox, the same rule
			// process applies after this call.
			overrideTheme.setEnabled(myForm.getStyleOverride());
			if (myForm.getStyleOverride()) {
				li.setDisplayStatus("Global");//set global display status!
			} else {
				li.setDisplayStatus("Graphic");//set graphic display status!
			}
		} catch (Exception e) {
			log.error("",e);
		}
		return vdrb;
	}

	/**
	 * Sets the label text source on the model and clears label overrides; the rendering layer gets
	 * a converted label expression only when LabelExpressionUtils supports it, and null otherwise.
	 */
	private void setLabelWith(LayerOptionsForm myForm, LayerInterface li,
			FeatureLayer layer) {

		final Labelable labelLayer = (Labelable) li;
		labelLayer.getLabel().setWith(myForm.getLabelWith());
		this.resetOverrides(labelLayer, layer);
		if (LabelExpressionUtils.isExpressionSupportedByMapXTreme(myForm
				.getLabelWith())) {
			layer.getLabelProperties().setLabelExpression(
					LabelExpressionUtils
							.convertToMapXTremeLabelExpression(myForm
									.getLabelWith()));
		} else {
			layer.getLabelProperties().setLabelExpression(null);
		}
	}

	/**
	 * Uses the model's label or a new one, sets the font, builds the base label rendition from the
	 * label's font and stores the label back on the model.
	 */
	private void setLabelFont(LayerOptionsForm myForm, LayerInterface li,
			Font font, BaseLabelProperties baseLabel, FeatureLayer layer) {

		final Labelable labelLayer = (Labelable) li;
		final Label label = labelLayer.getLabel();
		Label label2 = label;
		if (label == null) {
			label2 = new Label();
		}
		label2.setFont(font);
		final Rendition rend = RenditionUtil.createRendition(label2.getFont());
		baseLabel.setRendition(rend);
		labelLayer.setLabel(label2);
		this.resetOverrides(labelLayer, layer);
	}

	/**
	 * Three modes: "rotateWithLine", "labelFollowingPath", and anything else as horizontal,
	 * matched without case. Each mode sets the model label, clears overrides and mirrors the flags
	 * on the rendering layer. The workspace property "label.following.layer.<id>" (for example
	 * "label.following.layer.7") is "true" only for the follow-path mode.
	 */
	private void setLabelBehavior(LayerOptionsForm myForm, LayerInterface li,
			FeatureLayer layer, Workspace workspace) {
		final Labelable labelLayer = (Labelable) li;
		final String key = "label.following.layer." + li.getLayerID();
		if (myForm.getLabelBehavior().equalsIgnoreCase("rotateWithLine")) {
			// rotate with line
			labelLayer.getLabel().setParallel(false);
			labelLayer.getLabel().setLabelFollowingPath(false);
			this.resetOverrides(labelLayer, layer);
			workspace.setProperty(key, "false");
			layer.getLabelProperties().setLineLabelHorizontal(false);
			layer.getLabelProperties().setLabelFollowingPath(false);
		} else {
			if (myForm.getLabelBehavior()
					.equalsIgnoreCase("labelFollowingPath")) {
				// label following path
				labelLayer.getLabel().setParallel(false);
				labelLayer.getLabel().setLabelFollowingPath(true);
				this.resetOverrides(labelLayer, layer);
				workspace.setProperty(key, "true");
				layer.getLabelProperties().setLineLabelHorizontal(false);
				layer.getLabelProperties().setLabelFollowingPath(true);
			} else {
				// horizontal (the defaulty)
				labelLayer.getLabel().setParallel(true);
				labelLayer.getLabel().setLabelFollowingPath(false);
				this.resetOverrides(labelLayer, layer);
				workspace.setProperty(key, "false");
				layer.getLabelProperties().setLineLabelHorizontal(true);
				layer.getLabelProperties().setLabelFollowingPath(false);
			}
		}// else we have the same as horizontal.
	}

	/**
	 * With label zoom layering on, the form minimum and maximum are parsed as floats in the
	 * current distance unit, for example "0" and "5000" with kilometres, and set on the model
	 * label and the base label properties; a non-numeric value throws NumberFormatException out of
	 * process.
	 */
	private void setLabelZoomRange(MapJ mapJ, LayerOptionsForm myForm,
			LayerInterface li, BaseLabelProperties labelProperties,
			FeatureLayer layer) {

		float max;
		float min;
		final Labelable labelLayer = (Labelable) li;
		final Label label = labelLayer.getLabel();
		ZoomRange labelZoomRange = null;
		if (myForm.getLabelZoomLayering()) {
			final String unit = mapJ.getDistanceUnits().getAbbreviation();
			min = Float.valueOf(myForm.getLabelZoomMin()).floatValue();
			max = Float.valueOf(myForm.getLabelZoomMax()).floatValue();
			// now we are going to ereplace it with the new value.
			labelZoomRange = new ZoomRange(min, max, unit, true);
			label.setZoomRange(labelZoomRange);

			this.resetOverrides(labelLayer, layer);

			labelProperties.setZoomMin(new Distance(min, mapJ
					.getDistanceUnits()));
			labelProperties.setZoomMax(new Distance(max, mapJ
					.getDistanceUnits()));
			labelProperties.setZoom(true);

		} else { // in case we are removing layering
			// Turning label layering off deactivates an existing range rather than deleting it, so
			// its values remain on the label.
			if (label.getZoomRange() != null) {
				label.getZoomRange().setActive(false);
			}
			labelProperties.setZoom(false);
			this.resetOverrides(labelLayer, layer);
		}

	}

	/**
	 * Applies the form's display zoom range to the model layer and to either the rendering layer
	 * or, when no rendering layer was found, the theme of that id inside its parent layer's theme
	 * list; the parsing rules match setLabelZoomRange.
	 */
	private void setDisplayZoomRange(MapJ mapJ, LayerOptionsForm myForm,
			LayerInterface li, FeatureLayer layer) {

		float max;
		float min;
		ZoomRange displayZoomRange = null;
		if (myForm.getDisplayZoomLayering()) {
			final String unit = mapJ.getDistanceUnits().getAbbreviation();
			min = Float.valueOf(myForm.getDisplayZoomMin()).floatValue();
			max = Float.valueOf(myForm.getDisplayZoomMax()).floatValue();
			// now we are going to ereplace it with the new value.
			displayZoomRange = new ZoomRange(min, max, unit, true);
			li.setZoomRange(displayZoomRange);

			if (layer != null) {
				layer.setZoomLayer(true);
				layer.setMinZoom(new Distance(min, mapJ.getDistanceUnits()));
				layer.setMaxZoom(new Distance(max, mapJ.getDistanceUnits()));
				// sometimes the zoom is already done
				final ThemeList tl = layer.getThemeList();
				final Theme theme = tl
						.getTheme("globaloverride564729001q");
				if (theme != null) {
					// On a plain layer the override theme keeps the new limits but has its own
					// zoom switched off, while the layer itself is set to zoom-layer.
					theme.setZoom(false);//otherwise it create problems
					theme.setZoomMin(new Distance(min, mapJ
							.getDistanceUnits()));
					theme.setZoomMax(new Distance(max, mapJ
							.getDistanceUnits()));
				}
			} else {
				// if really this is a theme
				LayerInterface parent = ((ThemeLayer) li).getParent();
				Layers layers = mapJ.getLayers();
				FeatureLayer layerParent = (FeatureLayer) layers
						.get(parent.getLayerID() + "");
				ThemeList tl = layerParent.getThemeList();
				Theme theme = tl.getTheme(li.getLayerID() + "");
				theme.setZoom(true);
				theme.setZoomMin(new Distance(min, mapJ.getDistanceUnits()));
				theme.setZoomMax(new Distance(max, mapJ.getDistanceUnits()));

			}

		} else { // in case we are removing layering
			// Removing layering deactivates the model range rather than deleting it, and switches
			// zoom off on the rendering layer or theme.
			if (li.getZoomRange() != null) {
				li.getZoomRange().setActive(false);
			}
			if (layer != null) {
				layer.setZoomLayer(false);

				final ThemeList tl = layer.getThemeList();
				final Theme theme = tl
						.getTheme("globaloverride564729001q");
				if (theme != null) {
					theme.setZoom(false);
				}
			} else {
				// if really this is a theme
				LayerInterface parent = ((ThemeLayer) li).getParent();
				Layers layers = mapJ.getLayers();
				FeatureLayer layerParent = (FeatureLayer) layers
						.get(parent.getLayerID() + "");
				ThemeList tl = layerParent.getThemeList();
				Theme theme = tl.getTheme(li.getLayerID() + "");
				theme.setZoom(false);

			}
		}

	}

	/**
	 * True when any theme other than an OverrideTheme is enabled; an empty list or a list holding
	 * only override themes gives false.
	 */
	public static final boolean haveThematicEnabled(FeatureLayer layer) {
		ThemeList tl = layer.getThemeList();
		for (Iterator it = tl.iterator(); it.hasNext();) {
			Theme theme = (Theme) it.next();
			if (theme instanceof OverrideTheme)
				continue;// this is not what we want
			if (theme.isEnabled())
				return true;
		}
		return false;
	}

	/**
	 * Removes the thematic whose id is the remove-modify id and raises the modification count only
	 * on success. Clearing the two session attributes does not affect the pending insertion,
	 * because process already holds the theme and infos in local variables.
	 */
	private void removeThematic(HttpServletRequest request,
			ThematicInfos themeInfos, ThemeLayer theme, MapWrapper mapWrapper)
			throws Exception {
		String layerID = String.valueOf(themeInfos.getRemoveModifyID());
		RemoveThematicCommand cmd = new RemoveThematicCommand();
		cmd.setLayerID(layerID);
		cmd.setMapWrapper(mapWrapper);
		try {
			cmd.execute();
		} catch (Exception e) {
			throw new MapException(mapWrapper.getWorkspace().getKey(), e);
		}
		mapWrapper.incModifCount();

		request.getSession().removeAttribute("currentTheme");
		request.getSession().removeAttribute("thematicInfos");

	}

	/**
	 * Each label setter calls this so that label overrides on the model and label themes on the
	 * rendering layer are cleared after the change.
	 */
	private void resetOverrides(Labelable labelLayer, FeatureLayer layer) {
		labelLayer.getLabel().getOverrides().clear();
		layer.getLabelThemeList().removeAll();
	}

	private static String escapeJavaScriptString(String value) {
		if (value == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
}

/*
 * Base Struts action whose initSymbolTheme fills a blank SymbolTheme as a bar chart over a layer's
 * chosen fields. It reads locale strings from a bundle, marks the distribution as proportional,
 * attaches the theme to the layer found by ID, and sets fixed position and size rules. It then
 * builds a symbol-only legend and adds one column, one brush and one legend entry for each field.
 * The theme's parent is set before the legend title is computed and before the field loop, because
 * both read the theme's layer.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.loader.ThematicBuilder;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.themes.server.ColorFactory;
import com.obbelio.map.tools.themes.server.KBucketer;
import com.obbelio.map.tools.themes.server.ThematicInfos;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.struts.action.Action;

public abstract class CreateSymbolThemeAction extends Action {

	/**
	 * The session's preferredLocale attribute must be a Locale; ResourceBundle.getBundle throws a
	 * NullPointerException for a null locale and a MissingResourceException if no bundle is found.
	 */
	protected void initSymbolTheme(SymbolTheme theme, MapWrapper mapWrapper, ThematicInfos themeInfos) throws Exception {
		ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.themes.server.ThematicWizardStrings",
				(Locale)mapWrapper.getAttribute("preferredLocale"));		
		themeInfos.setDistributionType(KBucketer.DISTRIBUTION_TYPE_PROPORTIONAL);

		LayerInterface layerInterface = mapWrapper.getWorkspace().getGeoset().findLayerByID(themeInfos.getLayerID());

		theme.setPosition("Center Above");
		theme.setParent(layerInterface);
		theme.setEditable(true);
		theme.setVisible(true);

		theme.setVarySizeBy("SQRT");
		theme.setMaxSize(1);
		theme.setMaxSizeUnits(rb.getString("layout.unit"));

		Legend legend = new Legend();
		legend.setCount(false);
		legend.setAscending(true);
		legend.setShades(false);
		legend.setLines(false);
		legend.setSymbols(true);
		legend.setTitle(ThematicBuilder.getLegendName(theme, (Locale)mapWrapper.getAttribute("preferredLocale"), mapWrapper.getWorkspace()));
		// This fixed first entry comes before the per-field entries, so field i's entry sits at
		// legend index i + 1.
		legend.addLegendElement(new LegendElement("default", false, false));

		theme.setLegend(legend);

		themeInfos.setThemeType("barchart");

		ColorFactory factory = new ColorFactory();
		// The array holds one color per field name, and the loop indexes it by the same i as the
		// field list.
		int[] colors = factory.createGeneralColorArray(themeInfos.getFieldNames().size());

		for(int i = 0; i < themeInfos.getFieldNames().size(); i++) {
			theme.addThemeColumn((String)themeInfos.getFieldNames().get(i));
			theme.addStyleBrush(new Brush(2, colors[i], 16777215));

			// The alias lookup uses the parent layer's ID, so it depends on setParent having run
			// above.
			String alias = ToolConfig.getAlias((String)themeInfos.getFieldNames().get(i), theme.getParent().getLayerID(), mapWrapper.getWorkspace());
			// A null or empty alias both become a null label for the entry.
			theme.getLegend().addLegendElement(new LegendElement(alias != null && alias.length() > 0? alias : null, true, false));
		}
	}
}

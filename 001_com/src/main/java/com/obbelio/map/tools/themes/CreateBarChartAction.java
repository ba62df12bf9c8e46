package com.obbelio.map.tools.themes;

import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.themes.server.ThematicInfos;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.RoundOff;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Wizard step that sets up a bar chart theme and forwards to the single-column or multiple-column
 * page.
 */
public class CreateBarChartAction extends CreateSymbolThemeAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest
			request, HttpServletResponse response) throws IOException,
			ServletException {

		try {
			ThemeLayer theme = (ThemeLayer)request.getSession().getAttribute("currentTheme");
			ThematicInfos themeInfos = (ThematicInfos)request.getSession().getAttribute("thematicInfos");
			MapWrapper mapWrapper = MapStore.getMapWrapper(themeInfos.getMapInstanceKey(), request.getSession());
			ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map.tools.themes.server.ThematicWizardStrings",
					(Locale)mapWrapper.getAttribute("preferredLocale"));

			BarChartTheme bct = null;

			//If we start creating a new theme
			//The current theme is set to null an he have to create a new one
			//If we come back to edit step then we have to retrieve the newBct object in session that we just edited
			if((theme != null) && (theme instanceof BarChartTheme)) {
				bct = (BarChartTheme)theme;
			} else {
				bct = new BarChartTheme();
				bct.setBorderPen(Pen.getDefaultPen());

				super.initSymbolTheme(bct, mapWrapper, themeInfos);

				// This must come after initSymbolTheme, because getMaxValue reads the theme
				// columns and the parent layer that are set there.
				bct.setAtValue(getMaxValue(mapWrapper, bct));
				bct.setWidth(1);

				themeInfos.setThemeType("barchart");

				bct.setWidthUnit(rb.getString("layout.unit"));

				request.getSession().setAttribute("currentTheme", bct);
			}

			// More than one theme column selects the multiple-column page.
			if (bct.getThemeColumnCount() > 1) {
				return mapping.findForward("map.tools.themes.CreateBarChart.multiple");
			} else {
				return mapping.findForward("map.tools.themes.CreateBarChart.single");
			}
		} catch(Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Computes the value used for the chart's at-value, the largest of the columns' maxima, and rounds it up with a round-off chosen by
	 * ThemeUtils from its size.
	 */
	private double getMaxValue(MapWrapper mapWrapper, ThemeLayer theme) throws Exception {
		// The MapJ layer is looked up by the layer ID in string form.
		FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(theme.getParent().getLayerID() + "");
		Enumeration enu = theme.getThemeColumns();
		double currentMax = Double.MIN_VALUE;
		double max;

		while (enu.hasMoreElements()) {
			String colname = (String)enu.nextElement();

			// Column statistics come first. If they throw, the maximum is found by scanning every
			// feature.
			try {
				max = layer.fetchColumnStatistics(colname).getMax().getDouble();
			} catch (Exception e) {
				// Double.MIN_VALUE is the smallest positive double. If every value is zero or
				// negative, or there are no features, this tiny positive value remains.
				max = Double.MIN_VALUE;
				FeatureSet fs = layer.searchAll(Arrays.asList(new String[] {colname}), QueryParams.EMPTY_PARAMS);

				try {
					Feature feature = null;
					while ( (feature = fs.getNextFeature()) != null) {
						// Attribute 0 is the single column that searchAll asked for.
						double value = feature.getAttribute(0).getDouble();
						if (value > max) {
							max = value;
						}
					}
				} finally {
					// The feature set is released even when reading a value fails.
					fs.dispose();
				}
			}

			currentMax = Math.max(currentMax, max);
		}

		//Round up with the appropriate round off
		return new RoundOff(new Attribute(ThemeUtils.getSymbolThemeRoundByValue(currentMax))).
		roundUp(new Attribute(currentMax)).getDouble();
	}
}

/*
 * Struts action for the pie chart step of the thematic wizard. It reuses the pie chart theme kept
 * in the session or builds a new one from the shared symbol-theme defaults. It stores that theme
 * as the current theme and forwards to the page for one column or for several. For a new theme the
 * at-value is the rounded-up sum of the maximum of each chosen column.
 */
package com.obbelio.map.tools.themes;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.PieChartTheme;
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

public class CreatePieChartAction extends CreateSymbolThemeAction {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest
			request, HttpServletResponse response) throws IOException,
			ServletException {

		try {
			ThemeLayer theme = (ThemeLayer)request.getSession().getAttribute("currentTheme");
			ThematicInfos themeInfos = (ThematicInfos)request.getSession().getAttribute("thematicInfos");
			MapWrapper mapWrapper = null;
			try {
				// A failed authorization check is wrapped in a ServletException here, and the
				// outer catch wraps every other failure the same way.
				mapWrapper = MapStore.getMapWrapper(themeInfos.getMapInstanceKey(), request.getSession());
			} catch (UnauthorizedException e) {
				throw new ServletException(e);
			}    
			ResourceBundle.getBundle("com.obbelio.map.tools.themes.server.ThematicWizardStrings",
					(Locale)mapWrapper.getAttribute("preferredLocale"));            
			PieChartTheme pct = null;

			//If we start creating a new theme
			//The current theme is set to null an he have to create a new one
			//If we come back to edit step then we have to retrieve the newPct object in session that we just edited
			if((theme != null) && (theme instanceof PieChartTheme)) {
				pct = (PieChartTheme)theme;
			} else {
				pct = new PieChartTheme();
				pct.setBorderPen(Pen.getDefaultPen());

				super.initSymbolTheme(pct, mapWrapper, themeInfos);

				pct.setPosition("Center Center");
				pct.setHalf(false);
				pct.setAngle(180);
				pct.setCounter(true);
				pct.setFixedSize(false);

				// Set after initSymbolTheme, which writes its own theme type, so this value is the
				// one that stays.
				themeInfos.setThemeType("piechart");

				// Reads the theme columns that initSymbolTheme added, so it has to run after that
				// call.
				pct.setAtValue(getMaxSum(mapWrapper, pct));

				request.getSession().setAttribute("currentTheme", pct);
			}

			// Zero or one column goes to the single-column page.
			if (pct.getThemeColumnCount() > 1) {
				return mapping.findForward("map.tools.themes.CreatePieChart.multiple");
			} else {
				return mapping.findForward("map.tools.themes.CreatePieChart.single");
			}
		} catch(Exception e) {
			throw new ServletException(e);
		}
	}

	private double getMaxSum(MapWrapper mapWrapper, ThemeLayer theme) throws Exception {
		FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(theme.getParent().getLayerID() + "");
		Enumeration enu = theme.getThemeColumns();
		double sum = 0;
		double max;

		while (enu.hasMoreElements()) {
			String colname = (String)enu.nextElement();

			// When the column statistics cannot be fetched, every feature is scanned instead. The
			// search asks for this column alone, so attribute 0 of each feature holds its value.
			try {
				max = layer.fetchColumnStatistics(colname).getMax().getDouble();
			} catch (Exception e) {
				max = Double.MIN_VALUE;
				FeatureSet fs = layer.searchAll(Arrays.asList(new String[] {colname}), QueryParams.EMPTY_PARAMS);

				try {
					Feature feature = null;
					while ( (feature = fs.getNextFeature()) != null) {
						double value = feature.getAttribute(0).getDouble();
						if (value > max) {
							max = value;
						}
					}
				} finally {
					// Disposed in finally, so the feature set is released even when reading a
					// value throws.
					fs.dispose();
				}
			}

			// Example: column maxima of 40 and 25 give a sum of 65, which is then rounded up with
			// the round-off ThemeUtils picks for 65.
			sum += max;
		}

		//Round up with the appropriate round off
		return new RoundOff(new Attribute(ThemeUtils.getSymbolThemeRoundByValue(sum))).roundUp(new Attribute(sum)).getDouble();
	}
}

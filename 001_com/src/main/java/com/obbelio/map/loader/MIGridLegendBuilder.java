/*
 * Builds a cartographic legend for a grid table from its inflection table. Legend element i is
 * paired with inflection i, in reverse order when the legend is not ascending. Each displayed
 * element adds one region row colored by its inflection, labeled with its override name or with
 * the inflection value, rounded by the table's "Round By" metadata when present. The title comes
 * from the table's interpolator metadata, or else from its legend title metadata. Call build()
 * before getCartographicLegend, which returns null until then.
 */
package com.obbelio.map.loader;

import com.obbelio.map.om.Legend;
import com.obbelio.map.om.LegendElement;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.util.LegendUtils;
import com.obbelio.map.util.RenditionUtil;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.util.grid.GridTableInfo;
import com.zalberio.dp.util.grid.Inflection;
import com.zalberio.dp.util.grid.InflectionTable;
import com.zalberio.graphics.Rendition;
import com.zalberio.legend.CartographicLegend;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * A simplified MapInfo Grid legend builder that support only ranged legends elements
 * using the CartoGraphic Legend element of the Layer
 *
 */
public class MIGridLegendBuilder {

	private static Log log = LogFactory.getLog(MIGridLegendBuilder.class);

	private Table table;
	private GridTableInfo gridTableInfo;
	private CartographicLegend cartographicLegend;
	private Legend legend;
	private Locale locale;
	private ResourceBundle rb;

	public MIGridLegendBuilder(Table table, Legend legend, GridTableInfo gridTableInfo, Locale locale) {
		this.table = table;
		this.legend = legend;
		this.gridTableInfo = gridTableInfo;
		this.locale = locale;
		// The bundle is loaded once here, and buildLegendTitle takes the localized title pattern
		// from it.
		rb = ResourceBundle.getBundle("com.obbelio.map.loader.LocalString",locale);

	}

	public void build() throws Exception {
		log.debug("Building mig legend: " + table.getClass().getName());
		if (table instanceof PersistentTable) {
			log.debug(((PersistentTable) table).getFile().toString());
		}

		table.getMetadata().get("\\Inflections\\Round By");

		InflectionTable inflectionTable = gridTableInfo.getInflectionTable();

        cartographicLegend = new CartographicLegend(buildLegendTitle(), Geometry.TYPE_REGION);

		// Each row reads inflection i, so the inflection table needs at least as many entries as
		// the legend has elements.
		int size = legend.getLegendElements().length;
        for (int i = 0 ;i < size ; i++) {
            insertLegendRow(legend.getLegendElements()[legend.getAscending() ? i : size -1 -i], inflectionTable.getAt(legend.getAscending() ? i : size -1 -i));
        }

		// Retrieve and set font properties for the Legend label and name
		cartographicLegend.setTitleFont(legend.getTitleFont());
		cartographicLegend.setLegendKeyFont(legend.getRangesFont());

		LegendUtils.fixLegendForHeadlessSupport(cartographicLegend);

	}

	private void insertLegendRow(LegendElement le, Inflection inflection) throws Exception {

		if(!le.getDisplay())
			return;

		String roundByString = table.getMetadata().get("\\Inflections\\Round By");

		// Every row is a brush fill whose color is the inflection's RGB value.
		Rendition rendition = RenditionUtil.createRendition("Brush (2, "+inflection.getColor().getRGB()+")");
		String label = le.getOverrideName();
		if(label==null){
			double value = inflection.getValue();
			if(roundByString!=null){
				double round = Double.parseDouble(roundByString);
				// The value is rounded to the nearest multiple of the "Round By" value. For
				// example, 137.8 with round 5 gives 137.8 / 5 = 27.56, which rounds to 28, so 140.
				// A non-numeric "Round By" makes parseDouble throw out of build().
				value = (int) Math.round(value / round) * round ;
			}

			label = NumberFormat.getInstance(locale).format(value);
		}
		log.debug("inserting legend row, label: " + label);
		cartographicLegend.addRow(rendition, LegendUtils.processLegendString(label));
	}

	private String buildLegendTitle() {
		String defaultTitle = "";
		String expression = table.getMetadata().get("\\Interpolator\\Source Data\\Expression");
		String sourceTable = table.getMetadata().get("\\Interpolator\\Source Data\\Table");
		String nonLocalizedTitle = table.getMetadata().get("\\Legend\\Title");
		if(expression != null && sourceTable != null) {
			// The path is split on both / and \. The last segment loses ".tab" in any letter case,
			// so "data\\wells.TAB" yields "wells".
			String[] elements = sourceTable.split("[/\\\\]");
			String sourceTableName = elements[elements.length-1].replaceAll("[.][tT][aA][bB]", "");
			defaultTitle = (new MessageFormat(rb.getString("legend.prefix.mig"))).format(new Object [] {sourceTableName, expression});
			log.debug("using expression and table name from metadata to construct the default legend name for the mig");
		} else if(nonLocalizedTitle != null) {
			defaultTitle = nonLocalizedTitle;
			log.debug("had to use the non localized title from metadata to construct the default legend name for the mig");
		} else {
			log.warn("unable to build a default legend name for the mig, no valid metadata found in the table");
			defaultTitle = "";
		}

		log.debug("default title for the mig legend: ->" + defaultTitle + "<-");
		return LegendUtils.getCartoLegendTitleForMapJ(defaultTitle, legend);
	}

	public CartographicLegend getCartographicLegend()
	{
		return cartographicLegend;
	}

}

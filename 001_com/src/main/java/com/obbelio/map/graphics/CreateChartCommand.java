package com.obbelio.map.graphics;

import com.zalberio.mapj.MapJ;

/**
 * Command that builds a MapJ rendering a chart.
 */
public interface CreateChartCommand {
	/**
	 * Builds and returns a MapJ holding the chart's layers, throwing any failure.
	 */
	MapJ createChartMapJ() throws Exception;
}

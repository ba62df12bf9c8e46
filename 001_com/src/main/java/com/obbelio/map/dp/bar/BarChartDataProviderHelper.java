/*
 * Marker helper type for bar-chart data providers; it declares no members.
 */
package com.obbelio.map.dp.bar;

import com.zalberio.dp.DataProviderHelper;

public class BarChartDataProviderHelper implements DataProviderHelper {}

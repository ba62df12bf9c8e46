/*
 * Empty DataProviderHelper implementation with no state or behaviour of its own.
 */
package com.obbelio.map.dp.pie;

import com.zalberio.dp.DataProviderHelper;

public class PieChartDataProviderHelper implements DataProviderHelper {
	public PieChartDataProviderHelper(){
		
		
	}
	
}

/* Stand-in for the mapping engine: what a data provider needs to be created (connection, files, ...). */
package com.zalberio.dp;

public interface DataProviderHelper {
}

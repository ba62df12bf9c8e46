/* Stand-in for the mapping engine: the base of a table description; subclasses give its values. */
package com.zalberio.dp.util;

import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

public abstract class TableDescHelperImpl implements TableDescHelper, Serializable {
}

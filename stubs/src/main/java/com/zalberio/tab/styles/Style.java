/* Stand-in for the mapping engine: one part of a TAB style. Type codes: 1 pen, 2 brush, 3 font, 4 symbol,
   5 font label style, 6 bitmap symbol. */
package com.zalberio.tab.styles;

import java.io.Serializable;

public abstract class Style implements Serializable {

    public abstract int getType();
}

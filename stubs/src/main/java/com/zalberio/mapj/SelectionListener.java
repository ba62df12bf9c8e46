/* Stand-in for the mapping engine: told when a selection changes. */
package com.zalberio.mapj;

public interface SelectionListener {

    void selectionChanged(SelectionEvent event);
}

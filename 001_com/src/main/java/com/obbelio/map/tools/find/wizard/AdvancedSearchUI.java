package com.obbelio.map.tools.find.wizard;

import com.obbelio.map.tools.find.AdvancedSearchElement;

/**
 * Represents UI for collection of parameters needed to perform
 * AdvancedSearch.
 *
 * @see com.obbelio.map.tools.find.AdvancedSearchElement
 */
public class AdvancedSearchUI extends SearchUI {

    public AdvancedSearchUI() {
        super(new AdvancedSearchElement().getClass().getName());
    }
}

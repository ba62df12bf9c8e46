/* Stand-in for the mapping engine: names the folder whose TAB tables a TABDataProvider reads. */
package com.zalberio.dp.tab;

import com.zalberio.dp.DataProviderHelper;

import java.io.Serializable;

public class TABDataProviderHelper implements DataProviderHelper, Serializable {

    private final String folder;

    public TABDataProviderHelper(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }
}

/* Stand-in for the mapping engine: names the folder whose shape files a shape provider reads. */
package com.zalberio.dp.shape;

import com.zalberio.dp.DataProviderHelper;

import java.io.Serializable;

public class ShapeDataProviderHelper implements DataProviderHelper, Serializable {

    private final String folder;

    public ShapeDataProviderHelper(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return folder;
    }
}

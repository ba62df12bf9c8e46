/* Stand-in for the mapping engine: keeps the most recently used images, up to a number. */
package com.zalberio.util;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;

public class PurgeableImageCache {

    private final Map<String, BufferedImage> images;

    public PurgeableImageCache(final int capacity) {
        images = new LinkedHashMap<String, BufferedImage>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                return size() > capacity;
            }
        };
    }

    /** The image kept under key, or null. */
    public synchronized Object get(String key) {
        return images.get(key);
    }

    public synchronized void put(String key, BufferedImage image) {
        images.put(key, image);
    }
}

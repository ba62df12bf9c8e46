/*
 * Holds one MapWrapper per thread. get returns null on a thread that never called set or has
 * called remove.
 */
package com.obbelio.map.util;

import com.obbelio.map.server.MapWrapper;

public class MapWrapperCache {
  static ThreadLocal<MapWrapper> localCache = new ThreadLocal<MapWrapper>();
  public static void set(MapWrapper mapWrapper) {
    localCache.set(mapWrapper);
  }

  public static MapWrapper get() {
    return localCache.get();
  }

  public static void remove() {
    localCache.remove();
  }
  
}

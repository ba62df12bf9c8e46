/*
 * LegendPanel subclass whose only change is that isResizabe returns false.
 */
package com.obbelio.map.util;

class StackedLegendPanel extends LegendPanel {

  boolean isResizabe() {
          return false;
  }

}

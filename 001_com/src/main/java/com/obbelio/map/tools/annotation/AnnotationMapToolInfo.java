/*
 * Describes the annotation tool to the map tool framework: its message bundle, icon, customizer
 * and name, and that it appears only in the advanced navigator's "tools" toolbar, cannot edit
 * attributes, and is rendered by AnnotationToolTag.
 */
package com.obbelio.map.tools.annotation;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * Information for the <code>AnnotationMapTool</code>.
 *
 */
public class AnnotationMapToolInfo
   extends AbstractMapToolInfo {

   /**
    * Constructor. Initialize bundleName, iconPath, customizerClass,
    * name, etc.
    */
   public AnnotationMapToolInfo() {
      bundleName = "com.obbelio.map.tools.annotation.annotation";
      iconPath = "js/openlayers/skin/base/images/tools/annotation.gif";
      customizerClass = AnnotationMapToolCustomizer.class;
      name = "annotation";
      canBeUsedInBaseNavigator = false;
      canBeUsedInAdvancedNavigator = true;
      canEditAttributes = false;
      toolbar="tools";
   }

   public Class getMapToolClass() {
      return AnnotationToolTag.class;
   }
}

/*
 * A table whose MapInfoTable type is set to "Annotation" when it is constructed.
 */
package com.obbelio.map.om;

public class AnnotationTable extends AbstractTable {
  
  public AnnotationTable() {
    super();
    getMapInfoTable().setType("Annotation");
  }
}

/*
 * Describes a tabular source of import data: field names and classes kept in parallel by index, a
 * table path, a file encoding, a header flag, and a RecordSet for reading rows.
 * CreateMIGTableCommand and FillMIGTableCommand read getFieldsName, getFieldsType and getRecordSet
 * from it to create and fill the table.
 */
package com.obbelio.map.db.imprt;

/**
 * Cette interface contient les methodes associees à une source de donnees.
 *
 */

public interface DataSource {
  public void initializeFieldName() throws Exception;

  public boolean initializeFieldType() throws Exception;

  public boolean firstLineContainNoNumber() throws Exception;

  public String[] getFieldsName();

  public String getFieldName(int index);

  public Class getFieldType(int index);

  public Class[] getFieldsType();

  public void setFieldsType(Class[] types);

  public int getFieldIndex(String name);

  public void setSignificantFieldsName(String[] names);

  public String[] getSignificantFieldsName();

  public String getSignificantName();

  public String getTablePathname();

  public void setTablePathname(String pathname);

  public String getFileEncoding();

  public void setFileEncoding(String encoding);

  public void setSignificantName(String name);

  public void setContainHeader(boolean containHeader);

  public boolean isContainHeader();

  public int getFieldCount();

  /**
   * FillMIGTableCommand closes the returned record set once it has finished reading it.
   */
  public RecordSet getRecordSet() throws Exception;

  public void setFieldsName(String[] fieldsName);
}

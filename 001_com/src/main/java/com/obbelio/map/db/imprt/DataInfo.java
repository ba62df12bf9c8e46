package com.obbelio.map.db.imprt;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classe encapsulant les informations et les paramètres qui concerne le fichier
 * de donnees à importer dans l'objet JavaBean. Ce JavaBean sera utilisé par le
 * filtre servant à l'importation des fichiers va base de données.
 *
 */
public class DataInfo {
  private static Log log = LogFactory.getLog(DataInfo.class);
  private boolean debug=false;
  private String significantName;       //nom significative attribue a la table de donnees
  private String filePath;              //chemin absolu du fichier a importer
  private String fileName;              //nom du fichier a importer
  private String[] fieldsName;          //nom des attributs a importer
  private String migTableName;
  private String[] significantFieldsName;
  private int[] fieldsType;             //type des attributs a importer
  private String geoFieldName;          //nom de l'attribut represenant le champ geographique
  private String stringDelimiter;       //délimiteur de chaine
  private String fieldDelimiter;        //délimiteur de champs de d'attributs
  private String decimalDelimiter;      //délimiteur decimal

  public DataInfo() {
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  /**
   * Retourne le nom significatif de la table de donnees à créé lors de
   * l'importation du fichier.
   *
   * @return String nom significatif de la table de donnees
   */
  public String getSignificantName() {
    return significantName;
  }

  public void setSignificantName(String significantName) {
    this.significantName = significantName;
  }

  public String[] getFieldsName() {
    return fieldsName;
  }

  public void setFieldsName(String[] fieldsName) {
    this.fieldsName = new String[fieldsName.length];
    System.arraycopy(fieldsName,0,this.fieldsName,0,fieldsName.length);
    if (debug )   {
      for (int j = 0; j < fieldsName.length; j++) {
        log.debug("DataInfo.setFieldsName.n="+fieldsName[j]);
        log.debug("DataInfo.setFieldsName.this.name="+this.fieldsName[j]);
      }
    }
  }

  public int[] getFieldsType() {
    return fieldsType;
  }

  public void setFieldsType(int[] fieldsType) {
    this.fieldsType = new int[fieldsType.length];
    System.arraycopy(fieldsType,0,this.fieldsType,0,fieldsType.length);
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }


  public String getDecimalDelimiter() {
    return decimalDelimiter;
  }

  public void setDecimalDelimiter(String decimalDelimiter) {
    this.decimalDelimiter = decimalDelimiter;
  }

  public String getFieldDelimiter() {
    return fieldDelimiter;
  }

  public void setFieldDelimiter(String fieldDelimiter) {
    if (fieldDelimiter.equalsIgnoreCase("tab"))
      fieldDelimiter = "\t";
    this.fieldDelimiter = fieldDelimiter;
  }

  public String getStringDelimiter() {
    return stringDelimiter;
  }

  public void setStringDelimiter(String stringDelimiter) {
    this.stringDelimiter = stringDelimiter;
  }

  public String[] getSignificantFieldsName() {
    return significantFieldsName;
  }

  public void setSignificantFieldsName(String[] significantFieldsName) {
    this.significantFieldsName = significantFieldsName;
  }

  public String getGeoFieldName() {
    return geoFieldName;
  }

  public void setGeoFieldName(String geoFieldName) {
    this.geoFieldName = geoFieldName;
  }

  public String getMigTableName() {
    return migTableName;
  }

  public void setMigTableName(String migTableName) {
    this.migTableName = migTableName;
  }

}

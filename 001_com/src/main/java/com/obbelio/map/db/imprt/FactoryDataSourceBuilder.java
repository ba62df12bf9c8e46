package com.obbelio.map.db.imprt;

import com.obbelio.map.db.imprt.csv.CsvDataSourceBuilder;

import java.util.Properties;

/**
 * Class FactoryDataSourceBuilder pour la creation des diffèrents data source
 * builder. Les parametres necessaires à ces creations proviennent de la table
 * 'properties' contenant les informations lie à la source de donnees.
 *
 */

public class FactoryDataSourceBuilder {

  public static DataSourceBuilder create(Properties properties) throws
      Exception {
    String fileName = properties.getProperty("fileName");
    DataSourceBuilder dsBuilder = null;
    if (fileName.toLowerCase().endsWith("csv") ||
        fileName.toLowerCase().endsWith("txt")) {
      dsBuilder = new CsvDataSourceBuilder(
          properties);
    }
    else
      throw new Exception(" : " + fileName);
    return dsBuilder;
  }

}

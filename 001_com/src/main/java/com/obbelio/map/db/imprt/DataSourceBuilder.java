package com.obbelio.map.db.imprt;

/**
 * Interface permettant de construire un dataSource.
 *
 */

public interface DataSourceBuilder {

  /**
   * Create the data source
   *
   * @return DataSource The created source of data
   */
  public DataSource create();
}

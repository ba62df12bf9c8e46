/* Stand-in for the mapping engine: a data provider whose features can be added, changed and removed. */
package com.zalberio.dp;

public interface UpdateableDataProvider extends DataProvider {

    PrimaryKey addFeature(TableDescHelper tableDescHelper, Feature feature) throws Exception;

    PrimaryKey updateFeature(TableDescHelper tableDescHelper, PrimaryKey primaryKey, Feature feature)
            throws Exception;

    void deleteFeature(TableDescHelper tableDescHelper, PrimaryKey primaryKey) throws Exception;
}

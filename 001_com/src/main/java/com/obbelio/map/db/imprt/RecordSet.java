package com.obbelio.map.db.imprt;

/**
 *
 * RecordSet representing the record of the data source.
 *
 */
public interface RecordSet {
   Object get(int index);
   boolean next() throws Exception;
   void close() throws Exception;
}

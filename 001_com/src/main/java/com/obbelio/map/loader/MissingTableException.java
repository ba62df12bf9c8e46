package com.obbelio.map.loader;

/**
 * Indicates that a map table is missing and cannot be loaded to the map.
 */
public class MissingTableException extends Exception {
   /**
    * Creates a new exception.
    */ 
   public MissingTableException() {
   }

   /**
    * These constructors mirror Exception's, so a cause can be kept with the missing-table message.
    */
   public MissingTableException(String message) {
       super(message);
   }

   public MissingTableException(String message, Throwable cause) {
       super(message, cause);
   }

   public MissingTableException(Throwable cause) {
       super(cause);
   }
}

/*
 * Holds an optional wrapped exception in its own field, returned by getException; it is not passed
 * to Exception, so getCause stays null.
 */
package com.obbelio.map.loader;

public class UnableToLoadRasterException extends Exception {

    private Exception e;
    
    public UnableToLoadRasterException() {
        ;
    }
    
    public UnableToLoadRasterException( Exception e ) {
        this.e = e;
    }
    
    public Exception getException() {
        return this.e;
    }

}

package com.obbelio.map.tools.export;

/**
 * MapInfo theme selection exception that is thrown if a theme selection is expected but not found
 */
public class NoSelectionFoundException extends Exception {


    /**
     * Constructs a NoSelectionFoundException with no detail message.
     *
     */
    public NoSelectionFoundException() {

    }


    /**
     * Constructs a NoSelectionFoundException with the specifed detail message.
     * 
     * @param msg
     */
    public NoSelectionFoundException(String msg) {
        super(msg);
    }

}

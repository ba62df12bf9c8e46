/* Stand-in for the mapping engine: an error in the layout or content of a .DAT file. */
package com.zalberio.dp.dat;

public class DATException extends Exception {

    public DATException(String message) {
        super(message);
    }
}

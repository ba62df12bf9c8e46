/* Stand-in for the mapping engine: a byte array input stream without locking; reset returns to the start, so a
   buffer that is refilled in place can be read again. */
package com.zalberio.io;

import java.io.InputStream;

public class UnsynchedByteArrayInputStream extends InputStream {

    private final byte[] buf;
    private int pos;

    public UnsynchedByteArrayInputStream(byte[] buf) {
        this.buf = buf;
    }

    public int read() {
        return pos < buf.length ? buf[pos++] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        if (pos >= buf.length) {
            return -1;
        }
        int n = Math.min(len, buf.length - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    public void reset() {
        pos = 0;
    }
}

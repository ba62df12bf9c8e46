/* Stand-in for the mapping engine: reads numbers stored low byte first from the stream it is given. */
package com.zalberio.io;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian numbers from the wrapped stream: each short, int or long joins two narrower
 * reads, low half first.
 */
public class LittleEndianDataInputStream extends FilterInputStream {

    public LittleEndianDataInputStream(InputStream in) {
        super(in);
    }

    public int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    public byte readByte() throws IOException {
        return (byte) readUnsignedByte();
    }

    public short readShort() throws IOException {
        int lo = readUnsignedByte();
        return (short) (lo | (readUnsignedByte() << 8));
    }

    public int readInt() throws IOException {
        int lo = readShort() & 0xffff;
        return lo | ((readShort() & 0xffff) << 16);
    }

    public long readLong() throws IOException {
        long lo = readInt() & 0xffffffffL;
        return lo | ((long) readInt() << 32);
    }

    public double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    public int skipBytes(int n) throws IOException {
        int skipped = 0;
        while (skipped < n && in.read() >= 0) {
            skipped++;
        }
        return skipped;
    }
}

/*
 * Forwards every write to the wrapped stream and adds the number of bytes handed to it to the
 * public count, which callers read once writing is done.
 */
package com.torrofen.printservice.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wrapping stream for counting the bytes written to the stream.
 * Not thread-safe.
 */
public class CountingOutputStream extends OutputStream {

    /**
     * Raised only after the wrapped write returns, so a write that throws leaves it unchanged; as
     * an int, totals past Integer.MAX_VALUE wrap to negative.
     */
    public int count;
    OutputStream out;

    public CountingOutputStream(OutputStream out) {
        this.out = out;
        count = 0;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void write(int i) throws IOException {
        out.write(i);
        count++;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
        count += buffer.length;
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        out.write(buffer, offset, count);
        // The parameter shadows the field, hence this.count; only the given length is added, not
        // buffer.length.
        this.count += count;
    }

}

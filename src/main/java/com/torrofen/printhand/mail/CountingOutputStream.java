/*
 * Discards every byte written and only counts it, so getCount gives the total length that writing
 * some content would produce without keeping any of it.
 */
package com.torrofen.printhand.mail;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends OutputStream {

    private long mCount;

    public long getCount() {
        return mCount;
    }

    @Override
    public void write(int oneByte) throws IOException {
        mCount++;
    }

    @Override
    public void write(byte[] buffer, int offset, int len) throws IOException {
        mCount += len;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        mCount += buffer.length;
    }

}

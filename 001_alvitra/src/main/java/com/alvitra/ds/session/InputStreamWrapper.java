/*
 * Forwards each overridden InputStream call unchanged to one wrapped stream, so a subclass can
 * change just the calls it needs and keep the wrapped stream's reading, skipping, marking and
 * closing behaviour.
 */
package com.alvitra.ds.session;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that passes every call to the stream it wraps. Subclasses add what the stream
 * needs to be reached from another node.
 */
public class InputStreamWrapper extends InputStream {

    protected final InputStream inputStream;

    public InputStreamWrapper(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public int read() throws IOException {
        return inputStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Goes straight to the wrapped stream rather than through this class's three-argument
        // read, so a subclass that overrides only that method does not see these calls.
        return inputStream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return inputStream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return inputStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // The mark is kept by the wrapped stream, so reset works only as far as its markSupported
        // allows.
        inputStream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }
}

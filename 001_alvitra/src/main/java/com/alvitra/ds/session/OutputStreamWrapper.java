package com.alvitra.ds.session;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that passes every call to the stream it wraps. Subclasses add what the stream
 * needs to be reached from another node.
 */
public class OutputStreamWrapper extends OutputStream {

    protected final OutputStream outputStream;

    public OutputStreamWrapper(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    @Override
    public void write(int b) throws IOException {
        outputStream.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        outputStream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        outputStream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }

    @Override
    public void close() throws IOException {
        outputStream.close();
    }
}

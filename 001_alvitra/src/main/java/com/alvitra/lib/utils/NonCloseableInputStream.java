package com.alvitra.lib.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Input stream that passes reads to the wrapped stream but does not close it, so a reader that
 * closes its input leaves the wrapped stream open for its owner.
 */
public class NonCloseableInputStream extends FilterInputStream
{
    public NonCloseableInputStream(InputStream in)
    {
        super(in);
    }

    @Override
    public void close()
    {
        // The wrapped stream stays open.
    }
}

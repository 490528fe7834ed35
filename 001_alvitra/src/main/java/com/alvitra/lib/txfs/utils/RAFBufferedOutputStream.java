package com.alvitra.lib.txfs.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RAFOutputStream that collects the written bytes in a buffer of the given size and writes them
 * to the file when the buffer is full, on flush and on close.
 */
public class RAFBufferedOutputStream extends RAFOutputStream
{
    private final byte[] buffer;
    private int count;

    public RAFBufferedOutputStream(RandomAccessFile raf, int bufferSize)
    {
        super(raf);
        buffer = new byte[bufferSize];
    }

    @Override
    public void write(int b) throws IOException
    {
        if (count == buffer.length)
        {
            flushBuffer();
        }
        buffer[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // A block at least as large as the buffer goes to the file directly, after what is buffered.
        if (len >= buffer.length)
        {
            flushBuffer();
            raf.write(b, off, len);
            return;
        }
        if (len > buffer.length - count)
        {
            flushBuffer();
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    @Override
    public void flush() throws IOException
    {
        flushBuffer();
    }

    @Override
    public void close() throws IOException
    {
        flushBuffer();
    }

    private void flushBuffer() throws IOException
    {
        if (count > 0)
        {
            raf.write(buffer, 0, count);
            count = 0;
        }
    }
}

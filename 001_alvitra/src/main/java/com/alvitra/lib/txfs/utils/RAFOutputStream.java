package com.alvitra.lib.txfs.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Output stream that writes at the current position of a random access file. Closing the stream
 * leaves the file open: the file belongs to the transaction action that copies it on commit.
 */
public class RAFOutputStream extends OutputStream
{
    protected final RandomAccessFile raf;

    public RAFOutputStream(RandomAccessFile raf)
    {
        this.raf = raf;
    }

    @Override
    public void write(int b) throws IOException
    {
        raf.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        raf.write(b, off, len);
    }
}

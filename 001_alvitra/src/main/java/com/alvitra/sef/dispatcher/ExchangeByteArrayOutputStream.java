package com.alvitra.sef.dispatcher;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Byte array stream that starts with a packet prefix and hands its content out as a ByteBuffer
 * without copying it.
 */
class ExchangeByteArrayOutputStream extends ByteArrayOutputStream
{
    ExchangeByteArrayOutputStream(byte[] prefix)
    {
        super(prefix.length + 256);
        write(prefix, 0, prefix.length);
    }

    /**
     * The buffer wraps the stream's own array: its limit is the number of bytes written, prefix
     * included, and its position is 0.
     */
    ByteBuffer byteBuffer()
    {
        return ByteBuffer.wrap(buf, 0, count);
    }
}

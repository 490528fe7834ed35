package com.alvitra.lib.jar;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * Read-only channel over a file that is held open, and locked, by someone else, such as a jar of
 * the Runtime Cache. It keeps its own position and reads with positional reads, so it neither
 * moves nor disturbs the position of the shared file; closing it leaves the file open.
 */
public class RandomAccessFileChannel implements SeekableByteChannel {

    private final FileChannel channel;
    private long position = 0;
    private boolean open = true;

    public RandomAccessFileChannel(RandomAccessFile file) {
        this.channel = file.getChannel();
    }

    @Override
    public synchronized int read(ByteBuffer destination) throws IOException {
        checkOpen();
        int count = channel.read(destination, position);
        if (count > 0) {
            position += count;
        }
        return count;
    }

    @Override
    public int write(ByteBuffer source) {
        throw new NonWritableChannelException();
    }

    @Override
    public synchronized long position() throws IOException {
        checkOpen();
        return position;
    }

    @Override
    public synchronized SeekableByteChannel position(long newPosition) throws IOException {
        checkOpen();
        position = newPosition;
        return this;
    }

    @Override
    public long size() throws IOException {
        checkOpen();
        return channel.size();
    }

    @Override
    public SeekableByteChannel truncate(long size) {
        throw new NonWritableChannelException();
    }

    @Override
    public synchronized boolean isOpen() {
        return open && channel.isOpen();
    }

    @Override
    public synchronized void close() {
        open = false;
    }

    private void checkOpen() throws ClosedChannelException {
        if (!isOpen()) {
            throw new ClosedChannelException();
        }
    }
}

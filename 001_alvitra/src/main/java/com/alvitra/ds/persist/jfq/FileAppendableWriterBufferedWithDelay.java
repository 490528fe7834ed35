package com.alvitra.ds.persist.jfq;

import com.alvitra.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps appended bytes in a buffer and writes them to the file when the buffer is full, when
 * flush is called, or at the latest after the flush timeout from the first byte buffered.
 */
public class FileAppendableWriterBufferedWithDelay implements FileAppendableWriter {

    private static final ScheduledExecutorService timer =
        Executors.newSingleThreadScheduledExecutor(runnable -> {

        Thread thread = new Thread(runnable, "DS:FileQueueFlusher");

        thread.setDaemon(true);

        return thread;
    });

    private final Path             filepath;
    private final RandomAccessFile file;
    private byte[]                 buffer;
    private int                    count;
    private long                   flushTimeout;
    private ScheduledFuture<?>     pendingFlush;

    /**
     * @param bufferSize the size of the buffer in bytes
     * @param flushTimeout the longest time in milliseconds bytes stay in the buffer
     */
    public FileAppendableWriterBufferedWithDelay(Path filepath, long bufferSize,
            long flushTimeout) throws IOException {

        this.filepath     = filepath;
        this.file         = new RandomAccessFile(filepath.toFile(), "rw");
        this.buffer       = new byte[(int) Math.max(1, Math.min(bufferSize, Integer.MAX_VALUE))];
        this.flushTimeout = flushTimeout;

        file.seek(file.length());
    }

    public synchronized void append(byte[] bytes, int offset, int size) throws IOException {

        if (count + size > buffer.length) {
            writeBuffer();

            if (size > buffer.length) {
                file.write(bytes, offset, size);

                return;
            }
        }

        System.arraycopy(bytes, offset, buffer, count, size);

        count += size;

        if (pendingFlush == null && count > 0) {
            pendingFlush = timer.schedule(this::flushQuietly, flushTimeout,
                                          TimeUnit.MILLISECONDS);
        }
    }

    private void writeBuffer() throws IOException {

        if (count > 0) {
            file.write(buffer, 0, count);

            count = 0;
        }

        if (pendingFlush != null) {
            pendingFlush.cancel(false);

            pendingFlush = null;
        }
    }

    private synchronized void flushQuietly() {

        pendingFlush = null;

        try {
            if (count > 0) {
                file.write(buffer, 0, count);

                count = 0;
            }
        } catch (IOException e) {
            Trace.logError(this, "File {}: delayed flush failed.", filepath);
            Trace.logException(this, e, false);
        }
    }

    public synchronized long length() throws IOException {
        return file.length() + count;
    }

    public synchronized void flush() throws IOException {
        writeBuffer();
    }

    public synchronized void close() throws IOException {

        try {
            writeBuffer();
        } finally {
            file.close();
        }
    }

    /**
     * Takes a new flush timeout for the bytes buffered from now on.
     */
    public synchronized void updateFlushTimeout(long flushTimeout) {
        this.flushTimeout = flushTimeout;
    }

    /**
     * Takes a new buffer size; the bytes buffered so far are written first when they do not fit.
     */
    public synchronized void setBufferSize(long bufferSize) throws IOException {

        int size = (int) Math.max(1, Math.min(bufferSize, Integer.MAX_VALUE));

        if (size == buffer.length) {
            return;
        }

        if (count > size) {
            writeBuffer();
        }

        buffer = Arrays.copyOf(buffer, size);
    }
}

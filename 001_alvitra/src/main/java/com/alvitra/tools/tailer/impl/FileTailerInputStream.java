/*
 * Presents a growing log file as an InputStream that follows it across rotation and truncation.
 * Each read first makes sure a file is open: the live file by name, or a rotated copy chosen by
 * the RotationResolver when the live file was replaced or shrank below the saved position. The
 * rest of the old content is thus read before returning to the new live file. lastPosition carries
 * the byte offset between reads. State listeners hear about found, missing, rotated and truncated
 * files and errors, and a failure closes the open files so the next read reopens them.
 */
package com.alvitra.tools.tailer.impl;

import com.alvitra.Trace;
import com.alvitra.tools.tailer.FileTailerStateListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class FileTailerInputStream extends InputStream {

    private Path filename;
    /**
     * True until the live file has been read once, and again after a rotated copy is finished.
     * Only while it is true does opening the live file first ask the resolver for a pending
     * rotation.
     */
    private boolean checkForRotation = true;
    /**
     * Start rule used when bytesOffset is negative: 0 means end of file, 1 means start, n > 1
     * skips n - 1 lines from the start, and -n keeps the last n lines.
     */
    private int linesOffset;
    /**
     * When zero or more, the first open starts at this byte offset instead of using linesOffset.
     */
    private long bytesOffset = -1;
    private Set<FileTailerStateListener> listeners = new HashSet<>();
    private RotationResolver rotationResolver;
    /**
     * Live file opened by name; while rotatedFile is set, reads go to the rotated copy instead.
     */
    private RandomAccessFile originalFile;
    private RandomAccessFile rotatedFile;
    /**
     * Offset in the file being read; -1 until the first open fixes the start, and reset to 0 when
     * a rotated copy ends or the file shrank.
     */
    private long lastPosition = -1;
    /**
     * Set by close; every read checks it first and throws.
     */
    private volatile boolean isClosed = false;

    /**
     * Nothing is opened here; the first read opens the file and computes the start offset.
     */
    public FileTailerInputStream(Path filename, int linesOffset, RotationResolver rotationResolver) {
        super();
        this.filename = filename;
        this.linesOffset = linesOffset;
        this.rotationResolver = rotationResolver;
    }

    /**
     * Only consulted while lastPosition is still -1, so it must be set before the first read.
     */
    public void setBytesOffset(long bytesOffset) {
        this.bytesOffset = bytesOffset;
    }

    public void addStateListener(FileTailerStateListener listener) {
        this.listeners.add(listener);
    }

    public void removeStateListener(FileTailerStateListener listener) {
        this.listeners.remove(listener);
    }

    public Path getFilename() {
        return filename;
    }

    /**
     * FileTailerExecutor subtracts a block's length from this to report where the block began.
     */
    public long getLastPosition() {
        return lastPosition;
    }

    @Override
    public synchronized int read(byte b[], int off, int len) throws IOException {

        if (isClosed) {
            throw new IOException("Stream is closed.");
        }

        // Same argument checks as InputStream.read; a zero length returns 0 before any file is
        // touched.
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        try {
            if (rotatedFile == null) {
                boolean wasReopened = false;

                // Opening the live file counts as a reopen, so the saved position is sought again
                // below.
                if (originalFile == null) {
                    originalFile = new RandomAccessFile(filename.toFile(), "r");
                    wasReopened = true;
                    onFileFound(filename.getFileName().toString());

                    // Before the live file is read for the first time, or after a rotated copy is
                    // finished, a newer unprocessed rotation is read first and the live file is
                    // closed meanwhile.
                    if (checkForRotation && rotationResolver != null) {
                        Path nextRotatedFile = rotationResolver.nextRotatedFile();

                        if (nextRotatedFile != null) {
                            Trace.logDebug(this, "Next rotated file {}.", nextRotatedFile.toString());
                            closeAllFiles();
                            rotatedFile = new RandomAccessFile(nextRotatedFile.toFile(), "r");

                            // On the very first open the start offset is computed within the
                            // rotated copy.
                            if (lastPosition == -1) {
                                lastPosition = 0;

                                if (bytesOffset >= 0) {
                                    lastPosition = bytesOffset;
                                } else {
                                    lastPosition = skipLines(rotatedFile, linesOffset);
                                }
                            }

                            if (lastPosition >= 0) {
                                // Seeks only when the offset lies within the copy.
                                if (rotatedFile.length() >= lastPosition) {
                                    rotatedFile.seek(lastPosition);
                                }
                            }

                            forEachListenerSafe(l -> l.onFileRotated(filename.getFileName().toString(), nextRotatedFile.getFileName().toString()));
                        }
                    }
                }

                if (originalFile != null) {
                    // First open ever: the start comes from bytesOffset, or from skipLines when
                    // bytesOffset is negative.
                    if (lastPosition == -1) {
                        lastPosition = 0;

                        if (bytesOffset >= 0) {
                            lastPosition = bytesOffset;
                        } else {
                            lastPosition = skipLines(originalFile, linesOffset);
                        }
                    }

                    if (lastPosition >= 0) {
                        // Only a freshly opened handle needs the seek; an open one already sits at
                        // lastPosition because every read adds its count.
                        if (wasReopened) {
                            if (originalFile.length() >= lastPosition) {
                                originalFile.seek(lastPosition);
                            }
                        }
                    }

                    // The live file is shorter than what was already read, so it was replaced or
                    // truncated. With a resolver, a rotated copy at least lastPosition long is
                    // taken as the old file and read on from lastPosition. Example: lastPosition
                    // 5000, live file now 200 bytes, newest unprocessed copy 5300 bytes: the copy
                    // is read from 5000, then the new live file from 0.
                    if (originalFile.length() < lastPosition) {
                        if (rotationResolver != null) {
                            try {
                                Path rotatedFilePath = rotationResolver.nextRotatedFile();

                                if (rotatedFilePath != null) {
                                    if (rotatedFilePath != null) {
                                        Trace.logDebug(this, "Next rotated file {}.", rotatedFilePath.toString());
                                    }

                                    rotatedFile = new RandomAccessFile(rotatedFilePath.toFile(), "r");
                                    long rotatedFileLength = rotatedFile.length();

                                    // A copy shorter than lastPosition cannot hold the bytes
                                    // already read, so it is rejected and reported as an
                                    // exception, and the position restarts at 0.
                                    if (rotatedFileLength < lastPosition) {
                                        long invalidPosition = lastPosition;
                                        closeQuite(rotatedFile);
                                        rotatedFile = null;
                                        lastPosition = 0;
                                        forEachListenerSafe(l -> l.onException(new IOException("Invalid rotated file '" + rotatedFilePath.toString() + "'. File length " + rotatedFileLength + " less that last position " + invalidPosition + ".")));
                                    } else {
                                        forEachListenerSafe(l -> l.onFileRotated(filename.getFileName().toString(), rotatedFilePath.getFileName().toString()));

                                        try {
                                            rotatedFile.seek(lastPosition);
                                        } catch (IOException e) {
                                            throw new IOException("Seeking rotated file failed.", e);
                                        }

                                        // The live file is closed once the copy takes over; it is
                                        // reopened by name after the copy ends.
                                        closeQuite(originalFile);
                                        originalFile = null;
                                    }

                                    // Reached when the copy was rejected: listeners hear of a
                                    // rotation with no copy, and the live file stays in use.
                                    if (rotatedFile == null) {
                                        forEachListenerSafe(l -> l.onFileRotated(filename.getFileName().toString(), null));

                                        if (originalFile == null) {
                                            originalFile = new RandomAccessFile(filename.toFile(), "r");
                                        }
                                    }
                                } else {
                                    // No new rotation found, so the shrink is treated as a
                                    // truncation.
                                    lastPosition = 0;
                                    forEachListenerSafe(l -> l.onFileTruncated(filename.getFileName().toString()));
                                }
                            } catch (IOException e) {
                                // A failure while switching resets the position to 0, and the
                                // outer handler then closes all files, so the next read starts the
                                // file over.
                                lastPosition = 0;

                                throw e;
                            }
                        } else {
                            // Without a resolver every shrink counts as truncation and the live
                            // file is reread from its start.
                            lastPosition = 0;
                            forEachListenerSafe(l -> l.onFileTruncated(filename.getFileName().toString()));
                            originalFile.seek(0);
                        }
                    }
                }
            }

            if (rotatedFile == null) {
                if (originalFile != null) {
                    int i = originalFile.read(b, off, len);

                    // The resolver is told of every byte read from the live file, but not of bytes
                    // from rotated copies.
                    if (i >= 0) {
                        lastPosition += i;

                        if (rotationResolver != null) {
                            rotationResolver.bytesRead(b, off, i);
                        }
                    } else {
                        // At end of data the live file is closed, so the next read reopens it by
                        // name and picks up a replacement file, seeking back to lastPosition.
                        closeQuite(originalFile);
                        originalFile = null;
                    }

                    // After the live file has been read once, later opens skip the
                    // pending-rotation check until a rotated copy is finished.
                    checkForRotation = false;

                    return i;
                } else {
                    throw new IOException("No one original or rotated files opened.");
                }
            } else {
                try {
                    int i = rotatedFile.read(b, off, len);

                    // End of a rotated copy: it is closed, the position reset to 0 and
                    // checkForRotation set, so the next read opens the live file from the start
                    // after looking for a newer rotation. This read still returns -1.
                    if (i == -1) {
                        closeQuite(rotatedFile);
                        rotatedFile = null;
                        lastPosition = 0;
                        checkForRotation = true;
                    } else {
                        lastPosition += i;
                    }

                    return i;
                } catch (IOException e) {
                    // A failed read of the copy resets the position to 0 before the outer handler
                    // closes all files.
                    lastPosition = 0;
                    throw e;
                }
            }
        } catch (FileNotFoundException e) {
            // Caught before the general IOException handler, so a missing file is reported as not
            // found rather than as an exception; files are closed so the next read tries to open
            // again.
            onFileNotFound(filename.getFileName().toString());
            closeAllFiles();
            throw e;
        } catch (IOException e) {
            // Any other I/O failure is reported, all files closed and the error rethrown; the next
            // read reopens the file and seeks to lastPosition.
            forEachListenerSafe(l -> l.onException(e));
            closeAllFiles();
            throw e;
        }
    }

    private void onFileNotFound(String name) {
        forEachListenerSafe(l -> l.onFileNotFound(name));
    }

    private void onFileFound(String name) {
        forEachListenerSafe(l -> l.onFileFound(name));
    }

    /**
     * Returns the byte offset where reading should start, and moves the file pointer. For 0 it
     * returns the file length, and for 1 it returns 0. For n > 1 it returns the offset after the
     * (n-1)th line break from the start, or the file length when there are fewer breaks. For -n it
     * returns the start of the nth line from the end, or 0 if the file has fewer lines. CR, LF and
     * CRLF each count as one break.
     */
    private long skipLines(RandomAccessFile originalFile, int linesCount) throws IOException {
        if (linesCount == 0) {
            return originalFile.length();
        } else if (linesCount == 1) {
            return 0;
        } else if (linesCount > 1) {
            byte result[] = new byte[1024 * 4];
            boolean seenCR = false;
            int whiteCount = 0;
            long readPosition = 0;
            int r = 0;
            long whitePosition = 0;

            while (linesCount > 1 && ((whiteCount = originalFile.read(result)) != -1)) {
                for (int i = 0; i < whiteCount; i++) {
                    switch (result[i]) {
                    // Example: linesCount 3 on "a\nb\r\nc\n" counts the LF at 1, then the CRLF at
                    // 3 and 4, and returns 5, the start of c.
                    case '\n':
                        linesCount--;
                        whitePosition = readPosition + i + 1;

                        break;
                    case '\r':
                        linesCount--;
                        whitePosition = readPosition + i + 1;

                        // Looks one byte past a CR so a CRLF pair counts once; at a chunk end that
                        // byte comes from the file and is added to readPosition.
                        if (++i < whiteCount) {
                            r = result[i];
                        } else {
                            r = originalFile.read();
                            readPosition += whiteCount;
                            whiteCount = 1;
                        }

                        if (r == '\n') {
                            whitePosition += 1;
                        }

                        break;
                    }

                    if (linesCount == 1) {
                        break;
                    }
                }

                readPosition += whiteCount;
            }

            return linesCount > 1 ? readPosition : whitePosition;
        } else {
            // Scans 4 KiB chunks backwards from the end, counting line breaks until linesCount
            // reaches 0; findNumber holds the offset just after the last break counted.
            byte result[] = new byte[1024 * 4];
            boolean seenNL = false;

            long filePointer = originalFile.length();
            long endFilePointer = filePointer;
            long findNumber = filePointer;

            while (filePointer > 0 && linesCount < 0) {
                int readAmount = result.length;

                if ((filePointer - result.length) < 0) {
                    // The chunk nearest the file start may be shorter than 4 KiB.
                    readAmount = (int) filePointer;
                }

                long newFilePointer = (filePointer - readAmount);
                originalFile.seek(newFilePointer);

                int sublen = originalFile.read(result, 0, readAmount);

                for (int i = sublen - 1; i >= 0; i--) {
                    switch (result[i]) {
                    case '\n':
                        seenNL = true;

                        // A break at the very end of the file ends the last line rather than
                        // starting a new one, so it is not counted. Example: "a\nb\nc\n" with -1
                        // skips the LF at 5, counts the LF at 3 and returns 4, the start of c.
                        if (newFilePointer + i + 1 != endFilePointer) {
                            linesCount++;
                            findNumber = newFilePointer + i + 1;
                        }

                        break;
                    case '\r':
                        // In this backward scan a CR right after an LF is the CR of a CRLF already
                        // counted.
                        if (seenNL) {
                            seenNL = false;
                        } else {
                            if (newFilePointer + i + 1 != endFilePointer) {
                                linesCount++;
                                findNumber = newFilePointer + i + 1;
                            }
                        }

                        break;
                    default:
                        seenNL = false;
                    }

                    if (linesCount == 0) {
                        break;
                    }
                }

                filePointer -= readAmount;

                if (filePointer < 0) {
                    filePointer = 0;
                }
            }

            // Fewer lines than requested: start at 0 and keep the whole file.
            if (linesCount < 0) {
                findNumber = 0;
            }

            return findNumber;
        }
    }

    /**
     * Single-byte read through the block read; the byte is masked to 0..255 so -1 stays the only
     * end marker.
     */
    @Override
    public synchronized int read() throws IOException {
        if (isClosed) {
            throw new IOException("Stream is closed.");
        }

        byte result[] = new byte[1];
        int i = read(result, 0, 1);

        if (i > 0) {
            return (result[0] & 0xff);
        } else {
            return i;
        }
    }

    /**
     * Errors on close are swallowed so cleanup does not replace the exception being handled.
     */
    private void closeQuite(RandomAccessFile file) {
        try {
            if (file != null) {
                file.close();
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    private void closeAllFiles() {
        closeQuite(originalFile);
        originalFile = null;
        closeQuite(rotatedFile);
        rotatedFile = null;
    }

    @Override
    public synchronized void close() throws IOException {
        // Marks the stream closed first, so later reads throw instead of reopening the file.
        isClosed = true;
        closeAllFiles();
    }

    /**
     * Runs the callback on each state listener and swallows anything one throws, so the others
     * still run and the read carries on.
     */
    void forEachListenerSafe(Consumer<FileTailerStateListener> executor) {
        listeners.forEach((listener) -> {
            try {
                executor.accept(listener);
            } catch (Throwable e) {
                //do nothing
            }
        });
    }
}

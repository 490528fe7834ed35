/*
 * Reads a binary file queue as a two-way cursor over length-framed rows and binary-searches it by
 * key. Judging by the offsets used here, each row after a fixed header is stored as a length
 * prefix, escaped row data, the length again, a running row count and a delimiter. This lets the
 * reader step forward from a prefix or backward from a trailing length. Every read from
 * readerAccess goes through ensureBuffer, which keeps one byte window over the file for seek and
 * readInt, and readKey and readRow decode rows out of that window. The cursor is
 * currentRowPosition plus currentRowLength: a length of -1 means the row at the position is
 * unconsumed, so the next forward read returns it, while a known length makes the next forward
 * step skip past it. A positioning call such as seekTo or getMinKeys must set the position before
 * hasNext, hasPrevious or the stepping methods are used, since those throw on a negative position.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.Trace;
import com.alvitra.ds.io.rowio.RowInputBinary;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Most public methods are synchronized because they share the buffer window and the cursor fields,
 * and every navigation call moves both.
 */
public class FileQueueBinaryReader extends FileQueueReader {

    
    /**
     * Read-ahead size used when scanning forward from an arbitrary position for the next
     * delimiter; the scan gives up once fewer bytes than this remain after the offset.
     */
    private static final int READ_CURRENT_KEY_BUFFER = 1028;
    
    /**
     * Read-ahead size used by skipPrevious, so that stepping backward pulls in a window that
     * starts at the previous row.
     */
    private static final int READ_PREVIOUS_BUFFER = 4096;
    
    /**
     * Read-ahead size for forward stepping; nextKey, skipNext and readRow pass it so that
     * consecutive rows often come from one buffer fill.
     */
    private static final int READ_NEXT_BUFFER = 16384;

    /**
     * Supplies the row column types and the key holders used to decode rows and to build keys.
     */
    private final FileQueueRowTypesKeysHolder typesKeysHolder;

    /**
     * Underlying file access; it is set to null on close, which also makes a second close do
     * nothing.
     */
    private FileQueueReaderAccess readerAccess;

    /**
     * Absolute file position where the next read from readerAccess starts; while a window is held
     * it normally equals fileBufferPosition plus bufferSize.
     */
    private long filePosition;

    /**
     * Window of file bytes; it grows when a request exceeds its size and is otherwise reused,
     * never shrunk.
     */
    private byte[] buffer = new byte[1024];

    /**
     * Absolute file position of buffer index 0, or -1 when no window is held and the next
     * ensureBuffer must read fresh.
     */
    private long fileBufferPosition = -1;

    /**
     * Index in buffer of the next byte to consume.
     */
    private int bufferOffset = 0;

    /**
     * Number of valid bytes in buffer, counted from index 0.
     */
    private int bufferSize = 0;

    /**
     * Data length of the row at currentRowPosition once its prefix has been read; -1 means the row
     * there has not been consumed.
     */
    private int currentRowLength = -1;

    /**
     * Absolute position of the cursor row's length prefix; -1 until a positioning call sets it.
     */
    private long currentRowPosition = -1;

    /**
     * Key of the row last read by nextKey, previousKey or readCurrentKey; seekTo compares the
     * target against it.
     */
    private KeyValueHolder currentKey;

    /**
     * Row last decoded by nextRow or previousRow.
     */
    private Object[] currentRow;

    private boolean isClosed;

    public FileQueueBinaryReader(
            final FileQueueReaderAccess readerAccess,
            final FileQueueRowTypesKeysHolder typesKeysHolder)
    throws IOException
    {
        this.typesKeysHolder = typesKeysHolder;
        this.readerAccess = readerAccess;
        this.isClosed = false;
    }

    /**
     * Moves the logical read position. A target at or after the current offset and no later than
     * the window end only moves bufferOffset, and filePosition is set to the window end so the
     * next disk read appends to it. Any other target, including one inside the window but behind
     * bufferOffset, drops the window so the next ensureBuffer reads from the new position.
     * Example: window at 1000 holding 500 bytes with offset 40; seeking 1200 sets the offset to
     * 200, while seeking 1020 drops the window.
     */
    private synchronized void seek(
            final long filePosition)
    throws IOException
    {
        checkNotClosed();
        
        this.filePosition = filePosition;

        // If there is buffer, try to set bufferOffset accordingly
        if (this.fileBufferPosition != -1) {
            if ((this.fileBufferPosition + this.bufferOffset <= filePosition) &&
                    (filePosition <= this.fileBufferPosition + this.bufferSize))
            {
                this.bufferOffset = (int) (filePosition - this.fileBufferPosition);
                this.filePosition = this.fileBufferPosition + this.bufferSize;
            }
            else {
                // Position is outside of buffer. Destroy buffer to force to refresh.
                this.fileBufferPosition = -1;
                this.bufferOffset = 0;
                this.bufferSize = 0;
            }
        }
    }

    
    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#close()
     */
    @Override
    public synchronized void close() {
        // The null check turns a repeated close into a no-op; afterwards length reports 0, and the
        // other calls either throw or return null or false.
        if (this.readerAccess != null) {
            this.readerAccess.close();
            this.isClosed = true;
            this.readerAccess = null;
        }
    }

    
    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#isClosed()
     */
    @Override
    public boolean isClosed() {
        return this.isClosed;
    }

    
    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#length()
     */
    @Override
    public synchronized long length() throws IOException {
        return this.isClosed ? 0L : this.readerAccess.length();
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#getMinKeys()
     */
    @Override
    public synchronized Object[] getMinKeys()
    throws IOException
    {
        checkNotClosed();
        // A file shorter than the header plus one row's framing holds no complete row, so there is
        // no minimum key.
        if (this.readerAccess.length() < FileQueueBinaryUtils.HEADER_LENGTH + FileQueueBinaryUtils.ROW_META_LENGTH) {
            return null;
        }

        // The first row starts right after the header. readKey leaves the cursor on this row with
        // its length set, so for a non-empty row the next forward step moves past it.
        seek(FileQueueBinaryUtils.HEADER_LENGTH);
        return readKey(this.typesKeysHolder.getCompoundKey(), 0).getKey();
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#getMaxKeys()
     */
    @Override
    public synchronized Object[] getMaxKeys()
    throws IOException
    {
        checkNotClosed();
        if (this.readerAccess.length() < FileQueueBinaryUtils.HEADER_LENGTH + FileQueueBinaryUtils.ROW_META_LENGTH) {
            return null;
        }
        // Seek after int (rows count) + previous delimiter.
        seek(this.readerAccess.length() - (8 + FileQueueBinaryUtils.DELIMITER.length));
        int rowLength = readInt();
        // With that length, the last row's prefix lies the row data plus its framing before the
        // file end. Example: file length 5000 and row length 100 give 4900 minus ROW_META_LENGTH.
        // The cursor is left on that row.
        seek(this.readerAccess.length() - (rowLength + FileQueueBinaryUtils.ROW_META_LENGTH));
        return readKey(this.typesKeysHolder.getCompoundKey(), 0).getKey();
    }


    /**
     * Returns the count stored in the last row's framing; readRow expects each row's count to
     * exceed the previous row's by one. Only the buffer window moves, not the cursor, and a file
     * without a complete row gives 0.
     */
    public synchronized int getRowsCount()
    throws IOException
    {
        checkNotClosed();
        if (this.readerAccess.length() < FileQueueBinaryUtils.HEADER_LENGTH + FileQueueBinaryUtils.ROW_META_LENGTH) {
            return 0;
        }
        // Seek after int (rows count) + previous delimiter.
        seek(this.readerAccess.length() - (4 + FileQueueBinaryUtils.DELIMITER.length));
        return readInt();
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#seekTo(com.alvitra.ds.persist.jfq.FileQueueKeyComparator, com.alvitra.ds.persist.jfq.FileQueueKeyColumnIndexes, com.alvitra.ds.persist.jfq.FileQueueFilesManager.SeekType, boolean)
     */
    @Override
    public synchronized long seekTo(
            final FileQueueKeyComparator comparator,
            final FileQueueKeyColumnIndexes columnIndexes,
            final FileQueueFilesManager.SeekType seekType,
            final boolean first)
    throws IOException
    {
        checkNotClosed();
        // An empty queue, exactly the header long, answers every non-EQUALS seek with the header
        // position as the next row to read. An EQUALS seek, or a file holding only part of a first
        // row, gives -1.
        if (this.readerAccess.length() < FileQueueBinaryUtils.HEADER_LENGTH + FileQueueBinaryUtils.ROW_META_LENGTH) {
            if ((seekType != FileQueueFilesManager.SeekType.EQUALS) &&
                    (this.readerAccess.length() == FileQueueBinaryUtils.HEADER_LENGTH))
            {
                resetCurrents();
                return this.currentRowPosition = FileQueueBinaryUtils.HEADER_LENGTH;
            }
            return -1;
        }
        
        // Exclude for optimization.
        switch (seekType) {
        // These pairings are answered without searching: LESS variants asked for the last match
        // return the file length, and GREATER variants asked for the first match return the header
        // position, both with no row consumed.
        case LESS:
        case LESS_EQUALS:
        case LESS_EQUALS_OR_NEXT:
            if (!first) {
                resetCurrents();
                this.currentRowPosition = length();
                return length();
            }
            break;
        case GREATER:
        case GREATER_EQUALS:
            if (first) {
                resetCurrents();
                this.currentRowPosition = FileQueueBinaryUtils.HEADER_LENGTH;
                return FileQueueBinaryUtils.HEADER_LENGTH;
            }
            break;
        }
        
        // Picks the key holder covering the requested columns; its byte length decides how much of
        // each row readKey decodes.
        FileQueueRowTypesKeysHolder.KeyHolder keyHolder =
            this.typesKeysHolder.getKeyForColumns(columnIndexes.getColumnIndexes());

        // Optimize if keyHolder is unique and key columns match to those of current position.
        if ((first) &&
                (seekType == FileQueueFilesManager.SeekType.LESS_EQUALS_OR_NEXT) &&
                (keyHolder.isUnique()) &&
                (this.currentRowPosition != -1))
        {
            // Fast path for repeated LESS_EQUALS_OR_NEXT seeks on a unique key. If the cached key
            // covers these columns and compares equal, the cursor position is returned as it
            // stands, without resetting the cursor state.
            if ((this.currentKey != null) &&
                    (this.currentKey.getKey() != null) &&
                    (this.currentKey.getKeyHolder().containsColumns(columnIndexes.getColumnIndexes())))
            {
                if (comparator.compareTo(this.currentKey.getKey()) == 0) {
                    return this.currentRowPosition;
                }
            }
            // Try to go forward to next key.
            if (hasNext()) {
                Object[] key = nextKey(keyHolder);
                if (comparator.compareTo(key) == 0) {
                    resetCurrents();
                    return this.currentRowPosition;
                }
            }
        }
        
        // Binary search over the whole row area, from the end of the header to the end of the
        // file.
        return seekTo(
                FileQueueBinaryUtils.HEADER_LENGTH,
                this.readerAccess.length(),
                comparator,
                keyHolder,
                seekType,
                first);
    }

    /**
     * Recursive binary search over the byte range from beginPosition to endPosition. Each step
     * lands on the row that ends at the first delimiter after the midpoint, then narrows the range
     * by the sign of the comparator. Once the range is narrower than one row's framing, it settles
     * the exact row by stepping with the cursor. It returns the chosen row position with the
     * cursor reset so that row is read next, or -1 when an EQUALS seek finds nothing.
     */
    private long seekTo(
            final long beginPosition,
            final long endPosition,
            final FileQueueKeyComparator comparator,
            final FileQueueRowTypesKeysHolder.KeyHolder keyHolder,
            final FileQueueFilesManager.SeekType seekType,
            final boolean first)
    throws IOException
    {
        // The range is too narrow to hold another row, so the answer is settled around the last
        // row inspected.
        if ((endPosition - beginPosition) < FileQueueBinaryUtils.ROW_META_LENGTH) {
            // No row has been inspected, so there is nothing to step from; ordered seeks fall back
            // to the header and EQUALS fails.
            if (this.currentRowPosition == -1) {
                if (seekType != FileQueueFilesManager.SeekType.EQUALS) {
                    seek(FileQueueBinaryUtils.HEADER_LENGTH);
                    resetCurrents();
                    this.currentRowPosition = FileQueueBinaryUtils.HEADER_LENGTH;
                    return FileQueueBinaryUtils.HEADER_LENGTH;
                }
                else {
                    return -1;
                }
            }

            // The pairings that do no stepping here, GREATER variants with first and LESS variants
            // without, are answered earlier by the public seekTo.
            switch (seekType) {
            case GREATER:
            case GREATER_EQUALS:
                if (!first) {
                    // Move forward past all keys that still satisfy the bound.
                    while (true) {
                        // Forward phase: keeps stepping while compareTo is positive, or zero for
                        // GREATER_EQUALS. It stops at the first row where the result turns
                        // negative, or zero for GREATER, or at the last row.
                        int result = comparator.compareTo(this.currentKey.getKey());
                        if ((result < 0) ||
                                ((seekType == FileQueueFilesManager.SeekType.GREATER) && (result == 0)))
                        {
                            break;
                        }
                        if (!hasNext()) {
                            break;
                        }
                        nextKey(keyHolder);
                    }
                    // Move back to the last key that satisfies the bound.
                    while (true) {
                        // Backward phase: counting back, the first row where compareTo is
                        // positive, or zero for GREATER_EQUALS, is the answer and becomes the next
                        // row to read.
                        int result = comparator.compareTo(this.currentKey.getKey());
                        if ((result > 0) ||
                                ((seekType == FileQueueFilesManager.SeekType.GREATER_EQUALS) && (result == 0)))
                        {
                            resetCurrents();
                            return this.currentRowPosition;
                        }
                        // At the start of the file, hasPrevious has already moved the cursor to
                        // the header position with length -1, so the search ends there.
                        if (!hasPrevious()) {
                            if (this.currentRowLength > 0) {
                                this.currentRowPosition += this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH;
                            }
                            break;
                        }
                        previousKey(keyHolder);
                    }
                }
                break;
            case LESS:
            case LESS_EQUALS:
            case LESS_EQUALS_OR_NEXT:
                if (first) {
                    // Move backward past all keys that still satisfy the bound.
                    while (true) {
                        // Mirrors the GREATER case: keeps stepping back while compareTo is
                        // negative, or zero for LESS_EQUALS and LESS_EQUALS_OR_NEXT.
                        int result = comparator.compareTo(this.currentKey.getKey());
                        if ((result > 0) ||
                                ((seekType == FileQueueFilesManager.SeekType.LESS) && (result == 0)))
                        {
                            break;
                        }
                        if (!hasPrevious()) {
                            break;
                        }
                        previousKey(keyHolder);
                    }
                    // Move forward to the first key that satisfies the bound.
                    while (true) {
                        // Forward phase: the first row where compareTo is negative, or zero for
                        // any variant except LESS, is returned as the next row to read.
                        int result = comparator.compareTo(this.currentKey.getKey());
                        if ((result < 0) ||
                                ((seekType != FileQueueFilesManager.SeekType.LESS) && (result == 0)))
                        {
                            resetCurrents();
                            return this.currentRowPosition;
                        }
                        // When hasNext finds the file ending within a length prefix, it has
                        // already parked the cursor past the current row, and that end position is
                        // returned.
                        if (!hasNext()) {
                            if (this.currentRowLength > 0) {
                                this.currentRowPosition += this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH;
                            }
                            break;
                        }
                        nextKey(keyHolder);
                    }
                }
                break;
            case EQUALS:
                // A landing row whose key differs ends an EQUALS seek with -1.
                if (comparator.compareTo(this.currentKey.getKey()) != 0) {
                    this.currentRowPosition = -1;
                    break;
                }
                else {
                    // For the first match, walk back while keys stay equal. Overshooting the run
                    // needs one forward step, which decodes with the compound key rather than
                    // keyHolder, and a differing key there gives -1.
                    if (first) {
                        while ((comparator.compareTo(this.currentKey.getKey()) == 0) && hasPrevious()) {
                            previousKey(keyHolder);
                        }
                        if (comparator.compareTo(this.currentKey.getKey()) != 0) {
                            if (hasNext()) {
                                nextKey();
                                if (comparator.compareTo(this.currentKey.getKey()) == 0) {
                                    // Do nothing.
                                }
                                else {
                                    this.currentRowPosition = -1;
                                }
                            }
                            else {
                                this.currentRowPosition = -1;
                            }
                        }
                    }
                    else {
                        // For the last match, walk forward the same way, and if the walk overshot,
                        // step back one row using the compound key.
                        while ((comparator.compareTo(this.currentKey.getKey()) == 0) && hasNext()) {
                            nextKey(keyHolder);
                        }
                        if (comparator.compareTo(this.currentKey.getKey()) != 0) {
                            if (hasPrevious()) {
                                previousKey();
                                if (comparator.compareTo(this.currentKey.getKey()) == 0) {
                                    // Do nothing.
                                }
                                else {
                                    this.currentRowPosition = -1;
                                }
                            }
                            else {
                                this.currentRowPosition = -1;
                            }
                        }
                    }
                }
                // Equal keys should be nearby, so no further search is necessary.
                break;
            }
            // Whatever row the stepping stopped on becomes the next row to read.
            resetCurrents();
            return this.currentRowPosition;
        }
        else {
            // Midpoint of the byte range; it usually falls inside a row, and readCurrentKey
            // resolves it to a whole row. Example: begin 64 and end 1064 give 564.
            long middlePosition = (endPosition + beginPosition) / 2;

            // Find the position of key at or near middle of range.
            seek(middlePosition);
            // Landing on the row already held means the range can no longer be split, so the
            // search enters the stepping branch with an empty range placed past that row's
            // trailing length and count. On the first step, the comparison is against whatever
            // position the cursor held when the search began.
            long currentRowPositionOld = this.currentRowPosition;
            KeyValueHolder keyValueHolder = readCurrentKey(keyHolder);
            if (this.currentRowPosition == currentRowPositionOld) {
                // Position did not change; jump past the current row and finish the search there.
                return seekTo(
                    this.currentRowPosition + this.currentRowLength + 8 + 4,
                    this.currentRowPosition + this.currentRowLength + 8 + 4,
                    comparator,
                    keyHolder,
                    seekType,
                    first);
            }

            // Compare key with given, to know which half of range to explore.
            int compareResult = comparator.compareTo(keyValueHolder.getKey());
            // The sign of compareTo alone picks the half: positive continues after the landing
            // row, skipping its data and framing, and negative continues up to its prefix.
            if (compareResult == 0) {
                // A match on a unique key answers EQUALS at once. Any other match goes to the
                // stepping branch through an empty range, which finds the end of the run of equal
                // rows.
                if ((seekType == FileQueueFilesManager.SeekType.EQUALS) && (keyHolder.isUnique())) 
                {
                    resetCurrents();
                    return this.currentRowPosition;
                }
                // Try to find exact position.
                return seekTo(
                        endPosition,
                        endPosition,
                        comparator,
                        keyHolder,
                        seekType,
                        first);
            }
            else if (compareResult > 0) {
                // If key is greater than one we need, we explore greater part of range.
                return seekTo(
                        this.currentRowPosition + this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH,
                        endPosition,
                        comparator,
                        keyHolder,
                        seekType,
                        first);
            }
            else {
                // If key is less than one we need, we explore less part of range.
                return seekTo(
                        beginPosition,
                        this.currentRowPosition,
                        comparator,
                        keyHolder,
                        seekType,
                        first);
            }
        }
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#hasNext()
     */
    @Override
    public synchronized boolean hasNext()
    throws IOException
    {
        if (this.isClosed) {
            return false;
        }

        // A negative position means no positioning call has been made yet.
        if (this.currentRowPosition < 0) {
            throw new IOException("Reader not yet initialized.");
        }

        // A positive length means the current row has been consumed, so the candidate is the row
        // after it; with -1 the candidate is the current position itself. Example: a consumed row
        // at 200 with length 50 gives 250 plus ROW_META_LENGTH.
        long nextPosition = this.currentRowPosition;
        // Try to proceed to next row from position of current row, if length is known.
        if (this.currentRowLength > 0) {
            nextPosition += this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH;
        }
        // Get the current length.
        long fileLength = length();
        
        // Try to read the next row length to check. Include rows count.
        if (nextPosition + 4 >= fileLength) {
            // No room for a length prefix, so the cursor is parked at the candidate with length
            // -1; seekTo relies on this move when it reports the end of the file.
            this.currentRowPosition = nextPosition;
            this.currentRowLength = -1;
            
            // Reached end of file.
            return false;
        }
        
        // Reading the prefix moves only the buffer window, not the cursor. A row whose data and
        // framing run past the file end reports false without moving the cursor.
        seek(nextPosition);
        int rowLength = readInt();
        // Even if length read, check that next row exists.
        return nextPosition + rowLength + FileQueueBinaryUtils.ROW_META_LENGTH <= fileLength;
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#hasPrevious()
     */
    @Override
    public synchronized boolean hasPrevious()
    throws IOException
    {
        if (this.isClosed) {
            return false;
        }

        if (this.currentRowPosition < 0) {
            throw new IOException("Reader not yet initialized.");
        }

        // Steps back over the delimiter, count and trailing length that end the previous row; only
        // the position is checked, and no bytes are read.
        long nextPosition = this.currentRowPosition;
        // Try to proceed to previous row before position of current row.
        nextPosition -= (FileQueueBinaryUtils.DELIMITER.length + 4 + 4);
        // Landing inside the header means there is no previous row, and the cursor is reset to the
        // header position as unconsumed.
        if (nextPosition < FileQueueBinaryUtils.HEADER_LENGTH) {
            // Go to header.
            this.currentRowPosition = FileQueueBinaryUtils.HEADER_LENGTH;
            this.currentRowLength = -1;
            // Reached start of file.
            return false;
        }
        return true;
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#nextKey()
     */
    @Override
    public synchronized Object[] nextKey()
    throws IOException
    {
        return nextKey(this.typesKeysHolder.getCompoundKey());
    }
    
    /**
     * Advances past the current row if it was consumed, then decodes the key of the next row with
     * READ_NEXT_BUFFER bytes of read-ahead. The row is left consumed with its length set. Throws
     * when hasNext finds no complete row.
     */
    public synchronized Object[] nextKey(FileQueueRowTypesKeysHolder.KeyHolder keyHolder)
    throws IOException
    {
        if (this.isClosed) {
            return null;
        }

        if (!hasNext()) {
            throw new IOException("No next row.");
        }

        if (this.currentRowLength > 0) {
            this.currentRowPosition += this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH;
        }
        this.currentRowLength = -1;

        seek(this.currentRowPosition);
        this.currentKey = readKey(keyHolder, READ_NEXT_BUFFER);

        return (this.currentKey != null) ? this.currentKey.getKey() : null;
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#previousKey()
     */
    @Override
    public synchronized Object[] previousKey()
    throws IOException
    {
        return previousKey(this.typesKeysHolder.getCompoundKey());
    }

    /**
     * Moves to the previous row by reading its trailing length, then decodes its key. That row
     * ends up consumed, so a following nextKey moves forward past it again.
     */
    public synchronized Object[] previousKey(FileQueueRowTypesKeysHolder.KeyHolder keyHolder)
    throws IOException
    {
        if (this.isClosed) {
            return null;
        }
        
        if (!hasPrevious()) {
            throw new IOException("No next row.");
        }

        // Proceed to the previous row. If we arrive here, than at least start of file is found.
        seek(this.currentRowPosition - (FileQueueBinaryUtils.DELIMITER.length + 4 + 4));
        // The trailing length gives the previous row's start: the current position minus that
        // length and the framing. Example: current row at 500 and previous length 40 give 460
        // minus ROW_META_LENGTH.
        this.currentRowLength = readInt();

        // Set row position to previous row.
        this.currentRowPosition -= this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH;

        seek(this.currentRowPosition);
        this.currentKey = readKey(keyHolder, 0);

        return (this.currentKey != null) ? this.currentKey.getKey() : null;
    }
    

    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#nextRow()
     */
    @Override
    public synchronized Object[] nextRow()
    throws IOException
    {
        if (this.isClosed) {
            return null;
        }

        if (!hasNext()) {
            throw new IOException("No next row.");
        }

        // Same advance as nextKey; readRow then decodes and checks the full row and leaves it
        // consumed.
        if (this.currentRowLength > 0) {
            this.currentRowPosition += this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH;
        }
        this.currentRowLength = -1;

        seek(this.currentRowPosition);
        this.currentRow = readRow();

        return this.currentRow;
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#skipNext()
     */
    @Override
    public synchronized void skipNext()
    throws IOException
    {
        if (this.isClosed) {
            return;
        }
        
        if (!hasNext()) {
            throw new IOException("No next row.");
        }

        if (this.currentRowLength > 0) {
            this.currentRowPosition += this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH;
        }
        this.currentRowLength = -1;

        seek(this.currentRowPosition);
        // Only the length prefix is read, with READ_NEXT_BUFFER bytes fetched ahead; the row is
        // marked consumed without being decoded or checked.
        ensureBuffer(4, READ_NEXT_BUFFER);
        this.currentRowPosition = this.fileBufferPosition + this.bufferOffset;
        // Clears the cached key and row, which no longer describe the cursor row, before the new
        // length is stored.
        resetCurrents();
        this.currentRowLength = readInt();
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#previousRow()
     */
    @Override
    public synchronized Object[] previousRow()
    throws IOException
    {
        if (this.isClosed) {
            return null;
        }

        if (!hasPrevious()) {
            throw new IOException("No previous row.");
        }

        // Proceed to the previous row. If we arrive here, than at least start of file is found.
        seek(this.currentRowPosition - (FileQueueBinaryUtils.DELIMITER.length + 4 + 4));
        // The trailing length locates the previous row; readRow then reads that row's prefix again
        // and sets the length, leaving the row consumed.
        this.currentRowLength = readInt();

        // Set row position to previous row.
        this.currentRowPosition -= this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH;
        // There is no need to calculate next length from previous, so destroying current length.
        this.currentRowLength = -1;

        seek(this.currentRowPosition);
        this.currentRow = readRow();

        return this.currentRow;
    }


    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#skipPrevious()
     */
    @Override
    public synchronized void skipPrevious()
    throws IOException
    {
        if (this.isClosed) {
            return;
        }
        
        if (!hasPrevious()) {
            throw new IOException("No previous row.");
        }

        seek(this.currentRowPosition - (FileQueueBinaryUtils.DELIMITER.length + 4 + 4));
        this.currentRowLength = readInt();

        // Set row position to previous row.
        this.currentRowPosition -= this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH;
        // There is no need to calculate next length from previous, so destroying current length.
        this.currentRowLength = -1;

        seek(this.currentRowPosition);
        // Read ahead, to make sure we will have current row in buffer.
        ensureBuffer(READ_PREVIOUS_BUFFER);
        this.currentRowPosition = this.fileBufferPosition + this.bufferOffset;
        resetCurrents();
        this.currentRowLength = readInt();
    }

    
    /* (non-Javadoc)
     * @see com.alvitra.ds.persist.jfq.FileQueueReader#getLastReadSizeInBytes()
     */
    @Override
    public synchronized long getLastReadSizeInBytes() {
        // Reports the data length of the consumed cursor row, without framing, or 0 while the
        // cursor row is unconsumed.
        return (this.currentRowLength >= 0) ? this.currentRowLength : 0L;
    }

    
    /**
     * Resolves an arbitrary file position to a row. It scans forward for the first delimiter at or
     * after the position, reads the trailing length just before it, derives that row's start and
     * decodes its key. Throws when no delimiter appears before the file ends.
     */
    private KeyValueHolder readCurrentKey(
            FileQueueRowTypesKeysHolder.KeyHolder keyHolder)
    throws IOException
    {
        int delimiterIndex = -1;
        while (true) {
            // Read ahead, to make sure we will have current row in buffer.
            ensureBuffer(READ_CURRENT_KEY_BUFFER);

            // Find next delimiter begin, start from current position, which is given as bufferOffset.
            for (int i = this.bufferOffset; i < this.bufferSize; i++) {
                // A delimiter starting this close to the window end cannot be compared yet.
                if (i + FileQueueBinaryUtils.DELIMITER.length > this.bufferSize) {
                    break;
                }
                if (FileQueueBinaryUtils.equals(FileQueueBinaryUtils.DELIMITER, this.buffer, i)) {
                    // Found delimiter.
                    delimiterIndex = i;
                    break;
                }
            }
            // Not found although a full read-ahead was available: the offset moves to the window
            // end so the next ensureBuffer loads further bytes. Fewer remaining bytes means the
            // file end was reached.
            if ((delimiterIndex == -1) && (this.bufferSize - this.bufferOffset >= READ_CURRENT_KEY_BUFFER)) {
                // Try other file position.
                seek(this.fileBufferPosition + this.bufferSize);
            }
            else {
                break;
            }
        }
        if (delimiterIndex == -1) {
            throw new IOException("Invalid file structure. End delimiter not found after filePosition " +
                    (this.fileBufferPosition + this.bufferOffset) + ".");
        }

        // Get position of delimiter, to find next row length.
        seek(this.fileBufferPosition + delimiterIndex - 4 - 4);
        // The trailing length sits eight bytes before the delimiter, ahead of the four-byte count.
        this.currentRowLength = readInt();

        // Calculate new row position at start of previous buffer (before delimiter),
        // excluding row length and row count.
        this.currentRowPosition = this.fileBufferPosition + this.bufferOffset - 8 - this.currentRowLength;

        // After readInt the offset is at the count, four bytes before the delimiter, so the start
        // computed above is the delimiter minus 12 minus the length. Example: a delimiter at 900
        // and length 60 give a prefix at 828.
        seek(this.currentRowPosition);
        this.currentKey = readKey(keyHolder, 0);

        return this.currentKey;
    }
    
    /**
     * Reads the length prefix at the current position, then unescapes and decodes the key from the
     * row data in place in the buffer. It records the prefix position and data length as the
     * cursor row. It advances bufferOffset past the unescaped bytes even when decoding throws.
     */
    private KeyValueHolder readKey(
            FileQueueRowTypesKeysHolder.KeyHolder keyHolder,
            final int toRead)
    throws IOException
    {
        // toRead only widens the first fill as read-ahead; a holder reporting 0 bytes with no
        // read-ahead still gets 128 bytes.
        int length = Math.max(keyHolder.getLengthInBytes(), toRead);
        if (length == 0) {
            length = 128;
        }
        ensureBuffer(length);
        this.currentRowPosition = this.fileBufferPosition + this.bufferOffset;
        this.currentRowLength = readInt();
        // A sized key holder needs only the front of the row: a window of twice its byte length,
        // capped at the row length. Example: key length 16 with row length 200 gives 32 bytes, and
        // with row length 20 gives 20 bytes.
        if (keyHolder.getLengthInBytes() > 0) {
            length = Math.min(this.currentRowLength, keyHolder.getLengthInBytes() * 2);
            ensureBuffer(length);
            if (this.bufferSize - this.bufferOffset < length) {
                throw new IOException("File queue has invalid format. Failed to read " + length + " bytes at filePosition " +
                        (this.fileBufferPosition + this.bufferOffset) + ".");
            }
        }
        else {
            // A holder with no byte length decodes the whole row with the row types, so all of the
            // row data must be buffered.
            length = this.currentRowLength;
            ensureBuffer(this.currentRowLength);
            if (this.bufferSize - this.bufferOffset < this.currentRowLength) {
                throw new IOException("File queue has invalid format. Failed to read " + this.currentRowLength + " bytes at filePosition " +
                        (this.fileBufferPosition + this.bufferOffset) + ".");
            }
        }
        // Unescaping rewrites the buffered bytes in place, limited to the window chosen above.
        FileQueueBinaryUtils.unescapeBuffer(this.buffer, this.bufferOffset, length);
        try {
            return readKeyFromBuffer(this.bufferOffset, keyHolder);
        }
        finally {
            this.bufferOffset += length;
        }
    }

    /**
     * Reads the row at the current position. The prefix, data and framing are buffered together,
     * the trailing length and delimiter are checked, and the data is unescaped and decoded with
     * the row types. On a trailing-length mismatch it tries to recover by finding the next
     * delimiter and recomputing the row length from it, and throws when the framing there still
     * disagrees.
     */
    private Object[] readRow()
    throws IOException
    {
        ensureBuffer(4, READ_NEXT_BUFFER);
        this.currentRowPosition = this.fileBufferPosition + this.bufferOffset;
        this.currentRowLength = readInt();
        // Asks for the data plus the framing after the prefix, which has already been consumed.
        ensureBuffer(this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH - 4, READ_NEXT_BUFFER);
        if (this.bufferSize - this.bufferOffset < this.currentRowLength) {
            throw new IOException("File queue has invalid format or corrupted. Failed to read row of size " + this.currentRowLength + " bytes at position " +
                    (this.fileBufferPosition + this.bufferOffset) + ".");
        }
        // The framing is read through a separate stream over the same array, so bufferOffset stays
        // at the start of the data.
        RowInputBinary rowInputBinary = new RowInputBinary(this.buffer);
        
        // Check row length at end equals to the one in the beginning.
        rowInputBinary.skip(this.bufferOffset + this.currentRowLength);
        int currentRowLengthFromEnd = rowInputBinary.readInt();
        if (currentRowLengthFromEnd != this.currentRowLength) {
            // If we find the next file delimiter, we assume that there was a problem
            // writing the row.
            Trace.logError(this,
                "WARNING: File {}: Row length in the beginning doesn't match row length in the end. Trying to find next delimiter. Row position: {}, row length in the beginning: {}, row length in the end: {}",
                this.readerAccess.getFilepath().getFileName(),
                this.currentRowPosition,
                this.currentRowLength,
                currentRowLengthFromEnd);
            
            // Look for next file delimiter.
            int offset = this.bufferOffset + this.currentRowLength + 4 + 4;
            // The search starts where the delimiter should have been: after the data, the trailing
            // length and the count.
            int delimiterIndex = -1;
            while (true) {
                for (int i = offset; i < this.bufferSize; i++) {
                    if (i + FileQueueBinaryUtils.DELIMITER.length > this.bufferSize) {
                        break;
                    }
                    if (FileQueueBinaryUtils.equals(FileQueueBinaryUtils.DELIMITER, this.buffer, i)) {
                        // Found delimiter.
                        delimiterIndex = i;
                        break;
                    }
                }
                if (delimiterIndex != -1) {
                    break;
                }
                // Nothing found in this window, so the offset moves to its end and up to
                // READ_NEXT_BUFFER more bytes are loaded, with scanning restarting at index 0; an
                // empty fill means the file ended.
                seek(this.fileBufferPosition + this.bufferSize);
                ensureBuffer(READ_NEXT_BUFFER);
                offset = 0;
                if (this.bufferSize == 0) {
                    break;
                }
            }
            if (delimiterIndex == -1) {
                throw new IOException("File queue has invalid format or corrupted. Length mismatch for row at position " +
                    this.currentRowPosition + ", length in the beginning: " + this.currentRowLength + 
                    ", length at the end: " + currentRowLengthFromEnd +
                    " and next file delimiter not found.");
            }
            
            // The delimiter is accepted only if the trailing length before it equals the prefix
            // length and, past the first row, the count before it is one more than the previous
            // row's count.
            long delimiterPosition = this.fileBufferPosition + delimiterIndex;
            // Get length and count of previous row.
            seek(delimiterPosition - 8);
            ensureBuffer(8);
            currentRowLengthFromEnd = readInt();
            if (currentRowLengthFromEnd != this.currentRowLength) {
                // Previous row length is not a match, because this is a broken file. Throw exception.
                throw new IOException("File queue has invalid format or corrupted. Length mismatch for row at position " +
                        this.currentRowPosition + ", length in the beginning: " + this.currentRowLength + 
                        ", length at the end: " + currentRowLengthFromEnd + ".");
            }
            int currentRowCount = readInt();
            // The previous row's count sits just before this row's leading delimiter; for the
            // first row that position falls inside the header, so the check is skipped.
            if (this.currentRowPosition - FileQueueBinaryUtils.DELIMITER.length - 4 > FileQueueBinaryUtils.HEADER_LENGTH) {
                // Get the previous count.
                seek(this.currentRowPosition - FileQueueBinaryUtils.DELIMITER.length - 4);
                ensureBuffer(4);
                int previousRowCount = readInt();
                if (currentRowCount != previousRowCount + 1) {
                    // Found weird situation of different row counts.
                    throw new IOException("File queue has invalid format or corrupted. Row of size " +
                        this.currentRowLength + " bytes at position " + (this.fileBufferPosition + this.bufferOffset) + " has count " + currentRowCount +
                        " and previous row has count " + previousRowCount + ".");
                }
            }
            // This may be broken queue, apply new calculated row length at next delimiter.
            this.currentRowLength = (int) (delimiterPosition - this.currentRowPosition - 4 - 8);
            // The new length is the span from the prefix to the delimiter, less the prefix,
            // trailing length and count. Example: a prefix at 1000 and a delimiter at 1300 give
            // 288.
            Trace.logError(this,
                "WARNING: File {}: Row delimiter is found at position {}, new row length: {}.",
                this.readerAccess.getFilepath(), delimiterPosition, this.currentRowLength);

            // Reset buffer position to read new length.
            seek(this.currentRowPosition + 4);
            // Read ahead, to make sure we will have current row in buffer.
            ensureBuffer(this.currentRowLength + FileQueueBinaryUtils.ROW_META_LENGTH - 4, READ_NEXT_BUFFER);
            // The seek landed just after the prefix, so the recomputed data length is checked from
            // there.
            if (this.bufferSize - this.bufferOffset < this.currentRowLength) {
                throw new IOException("File queue has invalid format or corrupted. Failed to read row of size " + this.currentRowLength + " bytes at filePosition " +
                        (this.fileBufferPosition + this.bufferOffset) + ".");
            }
        }
        else {
            // Check delimiter.
            rowInputBinary.skip(4);
            // The lengths match, so the count is skipped and the delimiter that should follow is
            // compared byte for byte.
            byte[] delimiter = new byte[FileQueueBinaryUtils.DELIMITER.length];
            rowInputBinary.read(delimiter, 0, delimiter.length);
            if (!Arrays.equals(delimiter, FileQueueBinaryUtils.DELIMITER)) {
                // Found weird situation, invalid delimiter.
                throw new IOException("File queue has invalid format or corrupted. Invalid delimiter for the row of size " +
                        this.currentRowLength + " at position " + this.currentRowPosition + ".");
            }
        }
        // Here we may still have broken row, but there is no way to determine it.
        
        FileQueueBinaryUtils.unescapeBuffer(this.buffer, this.bufferOffset, this.currentRowLength);
        try {
            return readRowFromBuffer(this.bufferOffset);
        }
        finally {
            // Advances past the data even when decoding fails, which leaves the offset at the
            // trailing length.
            this.bufferOffset += this.currentRowLength;
        }
    }
    
    /**
     * Decodes key values from offset, using the holder's key types when it has a byte length and
     * the full row types otherwise, and wraps them with the holder.
     */
    private KeyValueHolder readKeyFromBuffer(int offset, FileQueueRowTypesKeysHolder.KeyHolder keyHolder)
    throws IOException
    {
        RowInputBinary rowInputBinary = new RowInputBinary(this.buffer);
        rowInputBinary.skip(offset);
        Object[] keysData = null;
        if (keyHolder.getLengthInBytes() > 0) {
            keysData = rowInputBinary.readData(keyHolder.getKeyTypes());
        }
        else {
            keysData = rowInputBinary.readData(this.typesKeysHolder.getRowTypes());
        }

        // Set nulls to all missing columns.
        int j = 0;
        // Sets every entry before and between the holder's sorted column indexes to null; entries
        // after the last index stay as decoded. Example: indexes 1 and 3 null entries 0 and 2.
        for (int i : keyHolder.getColumnIndexesSorted()) {
            while (j < i) {
                keysData[j++] = null;
            }
            j = i + 1;
        }

        return new KeyValueHolder(keysData, keyHolder);
    }

    /**
     * Decodes a full row with the row types from offset; readRow unescapes the bytes before
     * calling it.
     */
    private Object[] readRowFromBuffer(int offset)
    throws IOException
    {
        RowInputBinary rowInputBinary = new RowInputBinary(this.buffer);
        rowInputBinary.skip(offset);
        return rowInputBinary.readData(this.typesKeysHolder.getRowTypes());
    }

    /**
     * Makes toEnsure unread bytes available from bufferOffset when the file has them, reading at
     * least sizeToRead bytes at a time, and returns the number of bytes read, or 0 when the window
     * already sufficed. A short read near the file end leaves fewer bytes, so callers check
     * bufferSize afterwards.
     */
    private int ensureBuffer(int toEnsure, int sizeToRead)
    throws IOException
    {
        if (sizeToRead < toEnsure) sizeToRead = toEnsure;
        
        // With no window, it reads fresh from filePosition into index 0, growing the array if the
        // request exceeds it; a negative read result is stored as an empty window.
        if (this.fileBufferPosition == -1) {
            if (sizeToRead > this.buffer.length) {
                this.buffer = new byte[sizeToRead];
            }
            this.readerAccess.seek(this.filePosition);
            this.bufferSize = this.readerAccess.read(this.buffer, 0, sizeToRead);
            if (this.bufferSize < 0) this.bufferSize = 0;
            this.bufferOffset = 0;
            this.fileBufferPosition = this.filePosition;
            this.filePosition += this.bufferSize;
            return this.bufferSize;
        }
        else if (toEnsure <= this.bufferSize - this.bufferOffset) {
            // Enough unread bytes are already buffered, so nothing is read.
            return 0;
        }
        // We know that there is not enough data in buffer, so we read next data.
        // If sizeToRead is greater than size between bufferOffset and rest of buffer length,
        // we need to copy buffer contents to new buffer and reset bufferOffset.
        // Buffer can be shrink, but not less than sizeToRead.
        if (sizeToRead > this.buffer.length - this.bufferOffset) {
            // The request would run past the array end from the current offset, so the unread
            // bytes move to index 0, into a larger array if the request exceeds the current one,
            // and fileBufferPosition moves by the dropped prefix. Example: a 1024-byte array at
            // offset 1000 with 24 unread bytes and a request of 100 moves the 24 bytes to index 0,
            // shifts the window start by 1000 and reads 76 more.
            if (sizeToRead <= this.buffer.length) {
                // Just copy buffer content.
                System.arraycopy(this.buffer, this.bufferOffset, this.buffer, 0, this.bufferSize - this.bufferOffset);
                this.fileBufferPosition += this.bufferOffset;
                this.bufferSize -= this.bufferOffset;
                this.bufferOffset = 0;
            }
            else {
                // Create new buffer and copy existing buffer contents to it.
                byte[] newBuffer = new byte[sizeToRead];
                System.arraycopy(this.buffer, this.bufferOffset, newBuffer, 0, this.bufferSize - this.bufferOffset);
                this.fileBufferPosition += this.bufferOffset;
                this.bufferSize -= this.bufferOffset;
                this.bufferOffset = 0;
                // Switch to new buffer.
                this.buffer = newBuffer;
            }
        }
        
        // Appends after the valid bytes just enough to make sizeToRead unread bytes, reading from
        // filePosition, which tracks the window end.
        this.readerAccess.seek(this.filePosition);
        int read = this.readerAccess.read(this.buffer, this.bufferSize, sizeToRead - (this.bufferSize - this.bufferOffset));
        // A zero or negative result leaves the window unchanged and is returned as it is.
        if (read > 0) {
            this.filePosition += read;
            this.bufferSize += read;
        }
        return read;
    }    

    private int ensureBuffer(int toEnsure)
    throws IOException
    {
        // Reads exactly as much as needed, with no extra read-ahead.
        return ensureBuffer(toEnsure, 0);
    }
    
    /**
     * Reads a big-endian <code>int</code> from the buffer at the current offset.
     * 
     * @return  the next four bytes, interpreted as an <code>int</code>.
     * @exception  IOException  if an I/O error occurs.
     */
    private int readInt()
    throws IOException
    {
        ensureBuffer(4);
        if (this.bufferSize < 4) {
            // Not enough data in file.
            throw new EOFException();
        }
        // Consumes four bytes from the offset. Example: bytes 00 00 01 02 give 258.
        int ch1 = this.buffer[this.bufferOffset++] & 0xFF;
        int ch2 = this.buffer[this.bufferOffset++] & 0xFF;
        int ch3 = this.buffer[this.bufferOffset++] & 0xFF;
        int ch4 = this.buffer[this.bufferOffset++] & 0xFF;
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }
    
    /**
     * Marks the cursor row as unconsumed and drops the cached key and row, so the position is the
     * next row a forward read returns.
     */
    private void resetCurrents() {
        this.currentRowLength = -1;
        this.currentKey = null;
        this.currentRow = null;        
    }
    
    /**
     * Used by the positioning methods, which throw on a closed reader, while the stepping methods
     * return null or false instead.
     */
    private void checkNotClosed() throws IOException {
        if (this.isClosed) {
            throw new IOException("File reader has been closed.");
        }
    }
    
    /**
     * Pairs decoded key values with the holder that produced them, so seekTo can tell whether a
     * cached key covers the columns it is asked about.
     */
    public static class KeyValueHolder {
        Object[] key;
        FileQueueRowTypesKeysHolder.KeyHolder keyHolder;
        
        public KeyValueHolder(final Object[] key, final FileQueueRowTypesKeysHolder.KeyHolder keyHolder) {
            super();
            this.key = key;
            this.keyHolder = keyHolder;
        }
        /**
         * @return the key
         */
        public Object[] getKey() {
            return this.key;
        }
        /**
         * @return the keyHolder
         */
        public FileQueueRowTypesKeysHolder.KeyHolder getKeyHolder() {
            return this.keyHolder;
        }
    }
}

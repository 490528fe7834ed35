/*
 * Reads and writes the rows of a file table as lines of its local file, under dataFileLock, with
 * each row found by its byte offset and byte length. The constructor checks the file for the
 * compressed mark and, if present, records where each block lies; it then wraps the file in a
 * TextFileAccess and puts a line reader over it. TextFileAccess turns plain-text offsets into
 * reads from the matching inflated block, so readNextRow and readRow handle both formats in the
 * same way. Writes go straight to dataFile and are refused for a compressed file. After each
 * write, the reader is reset with resetMark, because the write moved the file position the reader
 * depends on.
 */
package com.alvitra.ds.persist;

import com.alvitra.Trace;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.io.rowio.AbstractRowInputText;
import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.lib.file.DelimitedFileLinesReader;
import com.alvitra.lib.file.FileLinesReader;
import com.alvitra.lib.file.RandomAccessInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The input and output of the local file of a file table. A row is the line at its position, a
 * byte offset of the file. A compressed file (made by convert) starts with a mark and holds
 * blocks of deflated text, each with its compressed and its plain length; its positions are
 * those of the plain text, and it is read only.
 */
public class TextTableIOManager extends AbstractTextTableIOManager<Long> {

    /**
     * Mark at the start of a compressed file; convert writes it, followed by the block size as an
     * int.
     */
    static final byte[] MAGIC = new byte[]{ 'D', 'S', 'C', 'Z' };

    private final FileTable      fileTable;
    private final boolean        isCompressed;
    private final TextFileAccess access;
    /**
     * The stream and line reader that openReader builds over access; they share the file position
     * with the direct writes below.
     */
    private RandomAccessInputStream input;
    private FileLinesReader         reader;

    // blocks of a compressed file
    private long[] blockFilePos;
    /**
     * For each block: blockFilePos is the file offset of its deflated bytes, just after its two
     * length ints; blockStart is the plain-text offset of its first byte. Entries up to blockCount
     * are sorted, which read needs for its binary search.
     */
    private long[] blockStart;
    private int[]  blockRawLength;
    private int[]  blockCompressedLength;
    private int    blockCount;
    /**
     * Index of the one block kept inflated in inflated; -1 until a block has been read.
     */
    private int    inflatedBlock = -1;
    private byte[] inflated;

    TextTableIOManager(RandomAccessFile dataFile, FileTableSettings settings, RowInputInterface rowIn,
                       RowOutputInterface rowOut, boolean isReadOnly, String fileName,
                       int blockSize, FileTable fileTable) throws IOException {

        super(dataFile, settings, rowIn, rowOut, isReadOnly, fileName, blockSize);

        this.fileTable = fileTable;
        // isCompressedFile and readBlocks both move the file pointer.
        isCompressed   = isCompressedFile(dataFile);

        if (isCompressed) {
            readBlocks();
        }

        access      = new TextFileAccess();
        fileFreePos = access.length();

        // the reader marks the stream where it starts, which must be the start of the file
        access.seek(0);
        openReader();
    }

    private void openReader() {

        input = new RandomAccessInputStream(access);

        // A table with a file descriptor name gets its line reader from the table's factory; any
        // other table gets a delimited reader.
        if (fileTable.getFileDescriptorName() != null) {
            reader = fileTable.getFileDescriptorProcessorFactory().createFileLinesReader(input,
                    textFileSettings.stringEncoding, true);
        } else {
            DelimitedFileLinesReader delimited =
                new DelimitedFileLinesReader(input, textFileSettings.stringEncoding);

            // In a quoted file, a double quote both opens a field and escapes itself inside one,
            // and fields are split on fs.
            if (textFileSettings.isQuoted) {
                delimited.setQuoteSymbol('"');
                delimited.setQuoteEscapeSymbol('"');
                delimited.setFieldsDelimiter(textFileSettings.fs);
            }

            reader = delimited;
        }
    }

    static boolean isCompressedFile(RandomAccessFile file) throws IOException {

        // A file too short to hold the mark and the block-size int is read as plain text.
        if (file.length() < MAGIC.length + 4) {
            return false;
        }

        byte[] mark = new byte[MAGIC.length];

        file.seek(0);
        file.readFully(mark);

        return Arrays.equals(mark, MAGIC);
    }

    public boolean isCompressed() {
        return isCompressed;
    }

    /**
     * Reads the lengths of the blocks of a compressed file.
     */
    private void readBlocks() throws IOException {

        blockFilePos          = new long[16];
        blockStart            = new long[16];
        blockRawLength        = new int[16];
        blockCompressedLength = new int[16];
        blockCount            = 0;

        // Skips the mark and the block-size int. Each block is two ints (compressed length, then
        // raw length) and its deflated bytes. For example, a first block with lengths 30 and 100
        // gets blockFilePos 16 and blockStart 0, and the next block is read at 46 with rawStart
        // 100. The loop ends when fewer than 8 bytes remain.
        long filePos  = MAGIC.length + 4;
        long rawStart = 0;
        long length   = dataFile.length();

        while (filePos + 8 <= length) {
            dataFile.seek(filePos);

            int compressed = dataFile.readInt();
            int raw        = dataFile.readInt();

            // The four arrays grow together, doubling from 16, so one index always refers to the
            // same block in each.
            if (blockCount == blockFilePos.length) {
                blockFilePos          = Arrays.copyOf(blockFilePos, blockCount * 2);
                blockStart            = Arrays.copyOf(blockStart, blockCount * 2);
                blockRawLength        = Arrays.copyOf(blockRawLength, blockCount * 2);
                blockCompressedLength = Arrays.copyOf(blockCompressedLength, blockCount * 2);
            }

            blockFilePos[blockCount]          = filePos + 8;
            blockStart[blockCount]            = rawStart;
            blockRawLength[blockCount]        = raw;
            blockCompressedLength[blockCount] = compressed;
            blockCount++;

            filePos  += 8 + compressed;
            rawStart += raw;
        }
    }

    private byte[] getBlock(int block) throws IOException {

        // Reading line by line makes many calls inside one block, so only a change of block
        // inflates again.
        if (block == inflatedBlock) {
            return inflated;
        }

        byte[] compressed = new byte[blockCompressedLength[block]];

        dataFile.seek(blockFilePos[block]);
        dataFile.readFully(compressed);

        Inflater inflater = new Inflater();
        // The output array is sized from the recorded raw length, so a single inflate call fills
        // it.
        byte[]   raw      = new byte[blockRawLength[block]];

        try {
            inflater.setInput(compressed);
            inflater.inflate(raw);
        } catch (DataFormatException e) {
            throw new IOException("invalid block " + block + " in " + fileName, e);
        } finally {
            inflater.end();
        }

        inflatedBlock = block;
        inflated      = raw;

        return raw;
    }

    /**
     * The plain text of the file, read through the blocks when it is compressed.
     */
    private class TextFileAccess implements RandomAccessInterface {

        private long pointer;

        public long length() throws IOException {

            if (!isCompressed) {
                return dataFile.length();
            }

            // The plain length is the end of the last block, which is also where fileFreePos
            // starts for a compressed file.
            return blockCount == 0 ? 0
                                   : blockStart[blockCount - 1]
                                     + blockRawLength[blockCount - 1];
        }

        public void seek(long index) throws IOException {

            // For a compressed file only pointer moves; read uses it to choose the block.
            pointer = index;

            if (!isCompressed) {
                dataFile.seek(index);
            }
        }

        public long getFilePointer() throws IOException {
            return isCompressed ? pointer
                                : dataFile.getFilePointer();
        }

        public int read() throws IOException {

            byte[] one = new byte[1];

            read(one, 0, 1);

            return one[0] & 0xff;
        }

        public void read(byte[] buf, int offset, int len) throws IOException {

            if (!isCompressed) {
                dataFile.readFully(buf, offset, len);

                return;
            }

            while (len > 0) {
                // When pointer is not a block start, binarySearch returns minus the insertion
                // point minus one, and -block - 2 gives the block before that point. With starts
                // {0, 100, 200} and pointer 150, the search gives -3, so block 1 is used and start
                // is 50.
                int block = Arrays.binarySearch(blockStart, 0, blockCount, pointer);

                if (block < 0) {
                    block = -block - 2;
                }

                byte[] raw   = getBlock(block);
                int    start = (int) (pointer - blockStart[block]);
                int    count = Math.min(len, raw.length - start);

                // A pointer past the end of the last block leaves nothing to copy there, so the
                // read fails instead of looping forever.
                if (count <= 0) {
                    throw new IOException("read beyond the end of " + fileName);
                }

                System.arraycopy(raw, start, buf, offset, count);

                offset  += count;
                len     -= count;
                pointer += count;
            }
        }

        public void write(byte[] buf, int offset, int len) throws IOException {

            checkWritable();
            dataFile.write(buf, offset, len);
        }

        public int readInt() throws IOException {
            throw new IOException("not supported");
        }

        public void writeInt(int value) throws IOException {
            throw new IOException("not supported");
        }

        public long readLong() throws IOException {
            throw new IOException("not supported");
        }

        public void writeLong(long value) throws IOException {
            throw new IOException("not supported");
        }

        public void close() throws IOException {
            dataFile.close();
        }

        public boolean isReadOnly() {
            // A compressed file is read only even if the table is not.
            return isReadOnly || isCompressed;
        }

        public void synch() {

            try {
                dataFile.getFD().sync();
            } catch (IOException e) {
                Trace.logException(this, e, false);
            }
        }

        public boolean ensureLength(long len) {

            try {
                if (dataFile.length() < len) {
                    dataFile.setLength(len);

                    return false;
                }

                return true;
            } catch (IOException e) {
                return false;
            }
        }

        public boolean setLength(long len) {

            try {
                dataFile.setLength(len);

                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private void checkWritable() {

        // Error 456 for every write to a read-only table or a compressed file.
        if (isReadOnly || isCompressed) {
            throw Error.error(456);
        }
    }

    public int readHeaderLines(int lines) throws IOException {

        // The return value is the header's length in bytes in the file's encoding, that is, the
        // offset where the first row starts.
        header = reader.readHeaderLines(lines);

        return header.getBytes(textFileSettings.stringEncoding).length;
    }

    public int writeHeader(String header, String encoding) {

        checkWritable();

        dataFileLock.lock();

        try {
            // The header and a line separator overwrite the start of the file. fileFreePos only
            // grows, so an existing row area is never reused for new rows.
            byte[] bytes = (header + FileTableSettings.NL).getBytes(encoding);

            dataFile.seek(0);
            dataFile.write(bytes);

            fileFreePos = Math.max(fileFreePos, bytes.length);

            reader.resetMark(0);

            this.header = header;

            return bytes.length;
        } catch (IOException e) {
            throw Error.error(467, e);
        } finally {
            dataFileLock.unlock();
        }
    }

    /**
     * Returns the next line from pos that the row input accepts, counting the lines it skips.
     * At the end of the file, lastPos is the file size and null is returned.
     */
    public AbstractRowInputText readNextRow(long pos) {

        dataFileLock.lock();

        try {
            // Positions the reader at pos; each call starts fresh from the given offset.
            reader.resetMark(pos);

            while (reader.hasNext(true)) {
                // Skipped lines are passed to the row input before each line so that its line
                // count stays in step with the file.
                rowIn.skippedLines(reader.getLastSkippedLines());

                // Row positions are byte offsets in the plain text, as allocateRow and readRow use
                // them.
                lastPos = reader.getCurrentStartPositionInBytes();

                String rowString = reader.currentWithDelimiter();

                if (rowIn.accepts(rowString)) {
                    rowNum++;

                    rowIn.setSource(rowString, (int) lastPos,
                                    reader.getCurrentWithDelimiterLengthBytes());
                    rowIn.increaseLine();

                    return rowIn;
                }

                // A line that the row input does not accept, such as one blanked by clearRowImage,
                // is counted and passed over.
                rowIn.skippedLine();
            }

            rowIn.skippedLines(reader.getLastSkippedLines());

            // At the end, lastPos is the plain length rather than the compressed file size.
            lastPos = access.length();

            return null;
        } catch (Exception e) {
            throw Error.error(484, e);
        } finally {
            dataFileLock.unlock();
        }
    }

    public void readRow(CachedObject object) throws IOException {

        dataFileLock.lock();

        try {
            // The stored size covers the whole line including its separator, so the row is read
            // back exactly as written.
            int size = object.getStorageSize();

            buffer.reset(size);
            // Goes through access, so a row of a compressed file is read from its inflated block.
            access.seek(object.getPos());
            access.read(buffer.getBuffer(), 0, size);
            buffer.setSize(size);
            // The read moved the file position under the reader, so the reader is reset before it
            // is used again.
            reader.resetMark(0);

            String rowString = buffer.toString(textFileSettings.stringEncoding);

            rowIn.setSource(rowString, object.getPos(), size);
        } finally {
            dataFileLock.unlock();
        }
    }

    public void writeRow(CachedObject object) {

        checkWritable();

        dataFileLock.lock();

        try {
            rowOut.reset();
            object.write(rowOut);
            // The row is written at the position allocateRow gave it; rowOut already holds the
            // line with its separator.
            dataFile.seek(object.getPos());
            dataFile.write(rowOut.getBuffer(), 0, rowOut.size());
            reader.resetMark(0);
        } catch (IOException e) {
            throw Error.error(466, e);
        } finally {
            dataFileLock.unlock();
        }
    }

    /**
     * Overwrites the line of the row with blanks, keeping its line separator, so that readers
     * skip it.
     */
    public void clearRowImage(CachedObject row) {

        checkWritable();

        dataFileLock.lock();

        try {
            int    size  = row.getStorageSize();
            byte[] bytes = new byte[size];

            dataFile.seek(row.getPos());
            dataFile.readFully(bytes);

            // Line separators are kept so that the number of lines and the offsets of the rows
            // after this one stay the same.
            for (int i = 0; i < size; i++) {
                if (bytes[i] != '\n' && bytes[i] != '\r') {
                    bytes[i] = ' ';
                }
            }

            dataFile.seek(row.getPos());
            dataFile.write(bytes);
            reader.resetMark(0);
        } catch (IOException e) {
            throw Error.error(466, e);
        } finally {
            dataFileLock.unlock();
        }
    }

    public long allocateRow(CachedObject object) {

        checkWritable();

        dataFileLock.lock();

        try {
            // The new row takes the current end. For example, with fileFreePos 1000 and a row of
            // 40 bytes, the row gets position 1000 and the return value is 1040, the new end.
            object.setPos((int) fileFreePos);

            fileFreePos += object.getStorageSize();
            rowNum++;

            return fileFreePos;
        } finally {
            dataFileLock.unlock();
        }
    }

    public long getFileLength() throws IOException {
        return access.length();
    }

    public void truncate() {

        checkWritable();

        dataFileLock.lock();

        try {
            // Syncs the emptied file before the reader and the base-class state are reset to an
            // empty table.
            dataFile.setLength(0);
            dataFile.getFD().sync();
            reader.resetMark(0);
            resetOnTruncate();
        } catch (IOException e) {
            throw Error.error(466, e);
        } finally {
            dataFileLock.unlock();
        }
    }

    public void reset() {

        // -1 means no row has been read yet; readNextRow increments it before each row it returns.
        rowNum = -1;

        try {
            access.seek(0);
            reader.resetMark(0);
        } catch (IOException e) {
            Trace.logException(this, e, false);
        }
    }

    /**
     * Writes a compressed copy of a plain file in blocks of blockSize bytes of text, or a plain
     * copy of a compressed file.
     */
    public void convert(String targetFileName, FileTableCache cache) {

        dataFileLock.lock();

        try (OutputStream out = new FileOutputStream(targetFileName)) {
            long   length = access.length();
            // The block size defaults to 65536 bytes of plain text when none is set.
            int    size   = blockSize > 0 ? blockSize
                                          : 65536;
            byte[] raw    = new byte[size];

            access.seek(0);

            // A compressed source is inflated through access and copied out as plain text.
            if (isCompressed) {
                for (long pos = 0; pos < length; ) {
                    int count = (int) Math.min(size, length - pos);

                    access.read(raw, 0, count);
                    out.write(raw, 0, count);

                    pos += count;
                }
            } else {
                java.io.DataOutputStream data = new java.io.DataOutputStream(out);
                // The initial buffer allows some growth over the input; the loop below doubles it
                // whenever deflate fills it before finishing.
                byte[]                   compressed = new byte[size + size / 10 + 64];

                // The block size written here is the int that isCompressedFile allows for and that
                // readBlocks skips.
                data.write(MAGIC);
                data.writeInt(size);

                for (long pos = 0; pos < length; ) {
                    int count = (int) Math.min(size, length - pos);

                    access.read(raw, 0, count);

                    Deflater deflater = new Deflater();

                    deflater.setInput(raw, 0, count);
                    deflater.finish();

                    int clength = 0;

                    while (!deflater.finished()) {
                        if (clength == compressed.length) {
                            compressed = Arrays.copyOf(compressed, compressed.length * 2);
                        }

                        clength += deflater.deflate(compressed, clength,
                                                    compressed.length - clength);
                    }

                    deflater.end();
                    // Each block's lengths are written in the order readBlocks reads them:
                    // compressed length, then plain length.
                    data.writeInt(clength);
                    data.writeInt(count);
                    data.write(compressed, 0, clength);

                    pos += count;
                }

                data.flush();
            }
        } catch (IOException e) {
            throw Error.error(484, e);
        } finally {
            dataFileLock.unlock();
        }
    }

    /**
     * Closes the file.
     */
    void close() throws IOException {
        dataFile.close();
    }
}

/*
 * Reads and writes the rows of an externally stored file table. A line reader over the remote
 * random-access input splits the file into row strings. It comes from the table's descriptor
 * factory when a descriptor is named, and otherwise is a delimited reader. readNextRow scans
 * forward, numbers each accepted row and records its byte offset in rowNumToPosMap. readRow later
 * seeks to that offset and reads exactly the row's storage size. Writes append through the owning
 * cache's output stream, and allocateRow hands out row numbers and advances fileFreePos.
 * Conversion and header writing always throw.
 */
package com.alvitra.ds.persist;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.error.Error;
import com.alvitra.ds.io.rowio.AbstractRowInputText;
import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.lib.file.DelimitedFileLinesReader;
import com.alvitra.lib.file.FileLinesReader;

import java.io.IOException;
import java.io.OutputStream;

public class ExternalFileTableIOManager extends AbstractTextTableIOManager<Long> {
    private FileLinesReader reader;
    private RandomAccessInputStream input;
    private ExternalFileTableCache externalFileTableCache;

    ExternalFileTableIOManager(RandomAccessInputStream input, ExternalFileTableCache externalFileTableCache, FileTableSettings textFileSettings, RowInputInterface rowIn, RowOutputInterface rowOut, boolean isReadOnly, String fileName, int blockSize, FileTable fileTable) {
        super(null, textFileSettings, rowIn, rowOut, isReadOnly, fileName, blockSize);
        this.input = input;
        this.externalFileTableCache = externalFileTableCache;
        // Descriptor-based tables get a reader from the table's factory. Otherwise quote, escape
        // and field delimiter are configured only when the settings say values are quoted, with
        // quote and escape both set to the double quote.
        if (fileTable.getFileDescriptorName() != null)
            this.reader = fileTable.getFileDescriptorProcessorFactory().createFileLinesReader(input, textFileSettings.stringEncoding, true);
        else {
            this.reader = new DelimitedFileLinesReader(input, textFileSettings.stringEncoding);
            if (textFileSettings.isQuoted) {
                ((DelimitedFileLinesReader) this.reader).setQuoteSymbol('"');
                ((DelimitedFileLinesReader) this.reader).setQuoteEscapeSymbol('"');
                ((DelimitedFileLinesReader) this.reader).setFieldsDelimiter(textFileSettings.fs);
            }
        }

    }

    @Override
    public void convert(String targetFileName, FileTableCache cache) {
        throw new UnsupportedOperationException("External file table does not support conversion.");
    }

    @Override
    public long getFileLength() throws IOException {
        return input.getSize();
    }

    /**
     * A synch failure is only logged, so the length is still cut to 0 and the truncate reset still
     * runs.
     */
    public void truncate() {
        this.dataFileLock.lock();

        try {
            try {
                this.input.synch();
            } catch (IOException error) {
                Trace.logException(this, error, false);
            }

            this.input.setLength(0);
            resetOnTruncate();
        } finally {
            this.dataFileLock.unlock();
        }
    }

    /**
     * rowNum goes to -1 so the next accepted row is numbered 0. The input and the reader mark are
     * rewound to the start.
     */
    public void reset() {
        this.rowNum = -1;

        try {
            this.input.seek(0L);
            this.reader.resetMark(0);
        } catch (IOException error) {
            Trace.logException(this, error, false);
        }

    }

    /**
     * Uses the row number stored as the object's position to find its byte offset. For example,
     * row 2 recorded at offset 40 with storage size 12 reads bytes 40 to 51. The reader mark is
     * reset because the shared input has moved.
     */
    public void readRow(CachedObject object) throws IOException {
        this.buffer.reset(object.getStorageSize());
        long pos = this.rowNumToPosMap.get(object.getPos());
        this.input.seek(pos);
        this.input.read(this.buffer.getBuffer(), 0, object.getStorageSize());
        buffer.setSize(object.getStorageSize());
        this.reader.resetMark(0);
        String rowString = this.buffer.toString(this.textFileSettings.stringEncoding);
        this.rowIn.setSource(rowString, object.getPos(), this.buffer.size());
    }

    /**
     * Serialises the row into rowOut, appends those bytes and flushes after every row. A missing
     * output stream raises DataspaceException, and I/O failures become error 466.
     */
    public void writeRow(CachedObject object) {
        try {
            OutputStream output = this.externalFileTableCache.getOutput();
            if (output == null) {
                throw new DataspaceException("Cannot initialize file output stream. See log file for details.");
            }

            this.rowOut.reset();
            object.write(this.rowOut);

            output.write(this.rowOut.getOutputStream().getBuffer(), 0, this.rowOut.getOutputStream().size());
            output.flush();
            this.reader.resetMark(0);
        } catch (IOException e) {
            throw Error.error(466, e);
        }
    }

    public int writeHeader(String header, String encoding) {
        throw new DataspaceException("External file table supports read-only operations only.");
    }

    public void clearRowImage(CachedObject row) {

    }

    /**
     * Example: with fileFreePos 100, rowNum 4 and a 20-byte row, row 5 is mapped to offset 100 and
     * becomes the object's position. fileFreePos moves to 120, and 120 is returned.
     */
    public long allocateRow(CachedObject object) {
        int rowSize = object.getStorageSize();
        long newFreePosition = this.fileFreePos + (long) rowSize;

        this.rowNum++;
        this.rowNumToPosMap.put(this.rowNum, this.fileFreePos);
        object.setPos(this.rowNum);

        this.fileFreePos = newFreePosition;

        return newFreePosition;
    }

    @Override
    public int readHeaderLine() throws IOException {
        return this.readHeaderLines(1);
    }

    @Override
    public int readHeaderLines(int lines) throws IOException {
        // Keeps the header text and returns its length in characters.
        this.header = this.reader.readHeaderLines(lines);
        return this.header.length();
    }

    /**
     * Rewinds the reader to pos and skips lines that rowIn rejects, counting them as skipped. The
     * first accepted line gets the next row number and, unless streaming, its start offset in the
     * map. At end of file lastPos is set to the file size and null is returned; a failure reading
     * the size also returns null. Other exceptions become error 484.
     */
    @Override
    public AbstractRowInputText readNextRow(long pos) {
        try {
            this.reader.resetMark(pos);
            while (this.reader.hasNext(true)) {
                this.rowIn.skippedLines(this.reader.getLastSkippedLines());
                this.lastPos = this.reader.getCurrentStartPositionInBytes();
                String rowString = reader.currentWithDelimiter();
                if (this.rowIn.accepts(rowString)) {
                    ++this.rowNum;
                    if (!this.isForStream)
                        this.rowNumToPosMap.put(this.rowNum, this.lastPos);
                    rowIn.setSource(rowString, this.rowNum, this.reader.getCurrentWithDelimiterLengthBytes());
                    rowIn.increaseLine();
                    return rowIn;
                } else {
                    this.rowIn.skippedLine();
                }
            }
            rowIn.skippedLines(reader.getLastSkippedLines());
            try {
                this.lastPos = this.input.getSize();
                return null;
            } catch (IOException e) { return null; }
        } catch (Exception exception) {
            throw Error.error(484, exception);
        }
    }

    public ExternalFileTableCache getExternalFileTableCache() {
        return externalFileTableCache;
    }
}

package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.AbstractRowInputText;
import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import org.hsqldb.lib.HsqlByteArrayOutputStream;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The state that the input and output of text table files share: the row reader and writer, the
 * line buffer, the end of the file, the position of the last line read and the header.
 * Managers that give rows numbers instead of file positions keep the position of each row
 * number, of the type T.
 *
 * @param <T> the type of the recorded positions of the rows
 */
public abstract class AbstractTextTableIOManager<T> implements FileTableIOManager {

    /** the local file, or null for a file read through a file system connection */
    protected final RandomAccessFile        dataFile;
    protected final FileTableSettings       textFileSettings;
    protected final AbstractRowInputText    rowIn;
    protected final RowOutputInterface      rowOut;
    protected final boolean                 isReadOnly;
    protected final String                  fileName;
    protected final int                     blockSize;
    protected final HsqlByteArrayOutputStream buffer = new HsqlByteArrayOutputStream(256);
    protected final ReentrantLock           dataFileLock = new ReentrantLock();
    protected final Map<Integer, T>         rowNumToPosMap = new HashMap<>();
    protected int                           rowNum = -1;
    protected long                          fileFreePos;
    protected long                          lastPos;
    protected String                        header;
    protected boolean                       isForStream;

    protected AbstractTextTableIOManager(RandomAccessFile dataFile,
                                         FileTableSettings textFileSettings,
                                         RowInputInterface rowIn, RowOutputInterface rowOut,
                                         boolean isReadOnly, String fileName, int blockSize) {

        this.dataFile         = dataFile;
        this.textFileSettings = textFileSettings;
        this.rowIn            = (AbstractRowInputText) rowIn;
        this.rowOut           = rowOut;
        this.isReadOnly       = isReadOnly;
        this.fileName         = fileName;
        this.blockSize        = blockSize;
    }

    /**
     * A plain text file has no mark; its rows start at 0.
     */
    public long readMagic() throws IOException {
        return 0;
    }

    public int readHeaderLine() throws IOException {
        return readHeaderLines(1);
    }

    public String getHeaderLine() {
        return header;
    }

    public long getLastPos() {
        return lastPos;
    }

    /**
     * The end of the file is never set before the end of the rows already read.
     */
    public void setFileFreePosition(long position) {

        if (position > fileFreePos) {
            fileFreePos = position;
        }
    }

    public void setForStream(boolean isForStream) {
        this.isForStream = isForStream;
    }

    public int getLineNumber() {
        return rowIn.getLineNumber();
    }

    /**
     * After the file is emptied, rows are numbered and placed from its start again.
     */
    protected void resetOnTruncate() {

        rowNum = -1;

        rowNumToPosMap.clear();

        fileFreePos = 0;
        lastPos     = 0;
        header      = null;

        rowIn.reset();
    }
}

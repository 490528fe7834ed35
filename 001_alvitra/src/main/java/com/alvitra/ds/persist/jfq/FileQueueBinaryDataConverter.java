package com.alvitra.ds.persist.jfq;

import com.alvitra.ds.io.rowio.RowOutputBinary;
import org.hsqldb.lib.HsqlByteArrayOutputStream;

import java.util.Arrays;

/**
 * Encodes a row of a file queue as the binary row format, escaped so that it holds no row
 * delimiter, and frames it as the file holds it: its size, the row, its size again, the row
 * counter (set when the row is appended to a file) and the delimiter.
 */
public class FileQueueBinaryDataConverter extends FileQueueDataConverter {

    private final FileQueueRowTypesKeysHolder typesKeysHolder;
    private final RowOutputBinary             rowOut = new RowOutputBinary(256, 1);
    private byte[]                            escapeBuffer = new byte[256];
    private byte[]                            buffer = new byte[256];
    private int                               offset;
    private int                               size;

    public FileQueueBinaryDataConverter(FileQueueRowTypesKeysHolder typesKeysHolder) {
        this.typesKeysHolder = typesKeysHolder;
    }

    /**
     * The row is written after offset bytes kept free at the start of the buffer.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void write(Object[] data) {

        rowOut.reset();
        rowOut.writeData(data, typesKeysHolder.getRowTypes());

        byte[] row    = rowOut.getBuffer();
        int    length = rowOut.size();

        if (escapeBuffer.length < length * 2 + 16) {
            escapeBuffer = new byte[length * 2 + 16];
        }

        HsqlByteArrayOutputStream escaped = FileQueueBinaryUtils.escapeBuffer(row, 0, length,
            escapeBuffer);

        if (escaped != null) {
            row    = escaped.getBuffer();
            length = escaped.size();
        }

        size = length + FileQueueBinaryUtils.ROW_META_LENGTH;

        if (buffer.length < offset + size) {
            buffer = Arrays.copyOf(buffer, (offset + size) * 2);
        }

        int position = offset;

        FileQueueBinaryUtils.writeInt(length, buffer, position);

        position += FileQueueBinaryUtils.SIZE_LENGTH;

        System.arraycopy(row, 0, buffer, position, length);

        position += length;

        FileQueueBinaryUtils.writeInt(length, buffer, position);

        position += FileQueueBinaryUtils.SIZE_LENGTH;

        FileQueueBinaryUtils.writeInt(0, buffer, position);

        position += FileQueueBinaryUtils.COUNT_LENGTH;

        System.arraycopy(FileQueueBinaryUtils.DELIMITER, 0, buffer, position,
                         FileQueueBinaryUtils.DELIMITER.length);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * The size of the framed row.
     */
    public int getSize() {
        return size;
    }
}

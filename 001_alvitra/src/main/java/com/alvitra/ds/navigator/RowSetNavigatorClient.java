package com.alvitra.ds.navigator;

import com.alvitra.ds.io.rowio.RowInputBinary;
import com.alvitra.ds.io.rowio.RowOutputInterface;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.types.Type;

import org.hsqldb.lib.DataOutputStream;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A navigator that holds its rows as data arrays. Statements build their results with it, and
 * the client side of a connection reads results into it.
 * <p>
 * On the client side it may hold only a block of a larger result that the server keeps under
 * the navigator id: moving the cursor out of the block fetches the block of the new position
 * through the session.
 */
public class RowSetNavigatorClient extends RowSetNavigator {

    static final Object[][] emptyTable = new Object[0][];

    /** The rows held, starting with the row at position currentOffset. */
    Object[][] table;

    /** Position of the first row of the table in the whole result. */
    int currentOffset;

    /** Number of rows fetched with each block request. */
    int baseBlockSize;

    public RowSetNavigatorClient() {
        table = emptyTable;
    }

    /**
     * Copies a block of the rows of the source: at most blockSize rows from the 0-based offset.
     * The navigator takes the id and the size of the source, so the rest can be fetched later.
     */
    public RowSetNavigatorClient(RowSetNavigator source, int offset, int blockSize) {

        id            = source.getId();
        size          = source.getSize();
        currentOffset = offset;
        baseBlockSize = blockSize;

        int count = Math.max(0, Math.min(blockSize, size - offset));

        table = new Object[count][];

        if (count > 0) {
            source.absolute(offset);

            for (int i = 0; i < count; i++) {
                table[i] = source.getCurrent();

                source.next();
            }
        }

        source.beforeFirst();
    }

    /** Sets all rows of the navigator. */
    public void setData(Object[][] table) {
        this.table    = table;
        size          = table.length;
        currentOffset = 0;

        reset();
    }

    @Override
    public Object[] getCurrent() {

        if (currentPos < 0 || currentPos >= size) {
            return null;
        }

        if (currentPos < currentOffset || currentPos >= currentOffset + table.length) {
            getBlock(currentPos);
        }

        return table[currentPos - currentOffset];
    }

    @Override
    public void setCurrent(Object[] data) {

        if (getCurrent() != null) {
            table[currentPos - currentOffset] = data;
        }
    }

    @Override
    public void add(Object[] data) {

        if (size == table.length) {
            table = Arrays.copyOf(table, table.length == 0 ? 8 : table.length * 2);
        }

        table[size] = data;

        size++;
    }

    @Override
    public boolean addRow(Row row) {

        add(row.getData());

        return true;
    }

    @Override
    public void removeCurrent() {

        if (getCurrent() == null) {
            return;
        }

        int index = currentPos - currentOffset;

        System.arraycopy(table, index + 1, table, index, table.length - index - 1);

        table[table.length - 1] = null;

        size--;
        currentPos--;
    }

    @Override
    public void clear() {
        table         = emptyTable;
        size          = 0;
        currentOffset = 0;

        reset();
    }

    /**
     * Frees the rows; a navigator that the server keeps for block requests is closed there.
     */
    @Override
    public void release() {

        clear();

        if (id != 0 && session != null) {
            session.closeNavigator(id);
        }

        id = 0;
    }

    @Override
    public boolean isMemory() {
        return currentOffset == 0 && table.length >= size;
    }

    /**
     * Fetches the block that holds the given position: the block starts there when moving
     * forward and ends there when moving backward.
     */
    void getBlock(int position) {

        int blockSize = baseBlockSize > 0 ? baseBlockSize : table.length;
        int offset    = position;

        if (position < currentOffset) {
            offset = Math.max(0, position - blockSize + 1);
        }

        RowSetNavigatorClient block = session.getRows(id, offset, blockSize);

        table         = block.table;
        currentOffset = block.currentOffset;
    }

    /**
     * Writes the rows of the block held; rows outside it are not fetched.
     */
    @Override
    public void write(DataOutputStream out, RowOutputInterface rowOut, Type[] types, int offset,
                      int count) throws IOException {

        int held = Math.min(table.length, size - currentOffset);

        offset = Math.max(offset, currentOffset);

        if (count < 0 || offset + count > currentOffset + held) {
            count = Math.max(0, currentOffset + held - offset);
        }

        super.write(out, rowOut, types, offset, count);
    }

    /**
     * Reads a navigator written by {@link RowSetNavigator#write}.
     */
    public void read(DataInput in, RowInputBinary rowIn, Type[] types) throws IOException {

        id            = in.readLong();
        size          = in.readInt();
        currentOffset = in.readInt();

        int count = in.readInt();

        baseBlockSize = count;
        table         = new Object[count][];

        for (int i = 0; i < count; i++) {
            table[i] = readRow(in, rowIn, types);
        }

        reset();
    }
}

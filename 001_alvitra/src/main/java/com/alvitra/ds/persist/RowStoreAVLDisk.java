package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.index.NodeAVLDisk;
import com.alvitra.ds.persist.row.RowAVLDisk;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

import java.io.IOException;

/**
 * Store of a persistent table: the rows and their index nodes are in the data file of the
 * dataspace store and are read through its cache. The roots of the indexes are the positions of
 * their rows; Table writes them in the script and gives them back with setAccessor.
 */
public class RowStoreAVLDisk extends RowStoreAVL {

    public DataFileCache cache;
    int[]                accessorPositions = new int[0];

    public RowStoreAVLDisk(PersistentStoreCollection manager, DataFileCache cache,
                           Table table) {

        this.manager   = manager;
        this.table     = table;
        this.indexList = table.getIndexList();
        this.cache     = cache;

        resetPositions(indexList.length);
        manager.setStore(table, this);
    }

    /**
     * A store of its own, not kept in a collection, for the rows that a hybrid store moves to
     * its data file.
     */
    RowStoreAVLDisk(DataFileCache cache, TableBase table, Index[] indexes) {

        this.table     = table;
        this.indexList = indexes;
        this.cache     = cache;

        resetPositions(indexList.length);
    }

    private void resetPositions(int count) {

        accessorPositions = new int[count];

        java.util.Arrays.fill(accessorPositions, NodeAVLDisk.NO_POS);
    }

    public boolean isMemory() {
        return false;
    }

    public int getAccessCount() {
        return cache.getAccessCount();
    }

    /**
     * A row read again takes its pending change from the transaction manager.
     */
    public void set(CachedObject object) {
        cache.dataspaceStore.txManager.setTransactionInfo(object);
    }

    public CachedObject get(int key) {
        return cache.get(key, this, false);
    }

    public CachedObject get(int key, boolean keep) {
        return cache.get(key, this, keep);
    }

    public CachedObject get(CachedObject object, boolean keep) {
        return cache.get(object, this, keep);
    }

    public int getStorageSize(int key) {
        return get(key, false).getStorageSize();
    }

    /**
     * Sizes the row image and gives the row its place in the file.
     */
    public void add(CachedObject object) {

        int size = object.getRealSize(cache.rowOut);

        object.setStorageSize(size);
        cache.add(object);
    }

    public CachedObject get(RowInputInterface in) {

        try {
            return new RowAVLDisk(table, in);
        } catch (IOException e) {
            throw com.alvitra.ds.error.Error.error(466, e);
        }
    }

    public CachedObject getNewInstance(int size) {
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLDisk");
    }

    public CachedObject getNewCachedObject(Session session, Object object, boolean tx) {

        RowAVLDisk row = new RowAVLDisk(table, (Object[]) object, this);

        add(row);

        return row;
    }

    /**
     * The image stays in the file until remove frees its space.
     */
    public void removePersistence(int key) {}

    /**
     * Removes all rows and frees their space in the file.
     */
    public void removeAll() {

        writeLock();

        try {
            if (indexList.length > 0) {
                int[] positions = new int[(int) elementCount.get()];
                int   count     = 0;

                com.alvitra.ds.navigator.RowIterator it = rowIterator();

                while (it.hasNext()) {
                    if (count == positions.length) {
                        positions = java.util.Arrays.copyOf(positions, count * 2 + 1);
                    }

                    positions[count++] = it.getNextRow().getPos();
                }

                for (int i = 0; i < count; i++) {
                    cache.remove(positions[i], this);
                }
            }

            resetPositions(indexList.length);
            elementCount.set(0);
        } finally {
            writeUnlock();
        }
    }

    public void remove(int key) {

        if (key >= 0) {
            cache.remove(key, this);
        }
    }

    public void release(int key) {
        cache.release(key);
    }

    /**
     * The cache writes the image when it saves the row.
     */
    public void commitPersistence(CachedObject object) {}

    public DataFileCache getCache() {
        return cache;
    }

    public void setCache(DataFileCache cache) {
        this.cache = cache;
    }

    /**
     * Drops the rows of the table, whose space is recovered by the next defrag.
     */
    public void release() {

        resetPositions(indexList.length);
        elementCount.set(0);
    }

    public CachedObject getAccessor(Index key) {

        int position = key.getPosition();

        if (position >= accessorPositions.length) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLDisk");
        }

        int pos = accessorPositions[position];

        if (pos == NodeAVLDisk.NO_POS) {
            return null;
        }

        RowAVLDisk row = (RowAVLDisk) get(pos, false);

        return row.getNode(position);
    }

    public void setAccessor(Index key, CachedObject accessor) {
        setAccessor(key, accessor == null ? NodeAVLDisk.NO_POS
                                          : accessor.getPos());
    }

    public void setAccessor(Index key, int accessor) {

        int position = key.getPosition();

        if (position >= accessorPositions.length) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLDisk");
        }

        accessorPositions[position] = accessor;
    }

    /**
     * The indexes of a persistent table with rows change only when the table is made again
     * with moveData.
     */
    public void resetAccessorKeys(Index[] keys) {

        writeLock();

        try {
            if (indexList.length == 0 || elementCount.get() == 0
                    || accessorPositions.length == 0
                    || accessorPositions[0] == NodeAVLDisk.NO_POS) {
                indexList = keys;

                resetPositions(keys.length);

                return;
            }

            if (indexList == keys) {
                return;
            }

            throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLDisk");
        } finally {
            writeUnlock();
        }
    }

    /**
     * The rows of a persistent table have a node for each index in their image, so an index
     * is built again only by moving the rows to a new store.
     */
    public void reindex(Session session, Index index) {

        if (elementCount.get() > 0) {
            throw com.alvitra.ds.error.Error.runtimeError(201, "RowStoreAVLDisk");
        }
    }

    /**
     * The positions of the roots of the indexes, in the order of the indexes.
     */
    public int[] getAccessorPositions() {
        return accessorPositions.clone();
    }
}

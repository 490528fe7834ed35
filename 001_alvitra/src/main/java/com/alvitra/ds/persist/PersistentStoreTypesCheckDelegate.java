package com.alvitra.ds.persist;

import com.alvitra.ds.io.rowio.RowInputInterface;

/**
 * The store a session in types check mode reads a table through: the caches read the rows again
 * from their files with the values of OTHER columns as raw bytes, and the rows made so do not
 * enter the cache.
 */
public class PersistentStoreTypesCheckDelegate extends PersistentStoreDelegate {

    public PersistentStoreTypesCheckDelegate(PersistentStore store) {
        super(store);
    }

    public CachedObject get(RowInputInterface in) {

        if (store instanceof RowStoreAVLDiskData) {
            return ((RowStoreAVLDiskData) store).getWithoutCache(in);
        }

        return store.get(in);
    }
}

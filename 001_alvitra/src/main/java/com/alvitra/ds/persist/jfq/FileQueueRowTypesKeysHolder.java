/*
 * Keeps the column types of a row together with the keys defined over them, where a key is a set
 * of column indexes with a unique flag. addKey turns each distinct index set into a
 * KeyHolderSingle and keeps a running highest key column in maxKeyIndex. On the first key it also
 * builds the compound key from that key; later keys are not folded into the compound key.
 * getKeyForColumns then picks a stored key that covers the requested columns, or the compound key
 * when none are given.
 */
package com.alvitra.ds.persist.jfq;

import com.alvitra.ds.io.rowio.RowOutputBinary;
import com.alvitra.ds.types.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileQueueRowTypesKeysHolder {
    public interface KeyHolder {
        Type[] getRowTypes();
        boolean isUnique();
        int[] getColumnIndexes();
        int[] getColumnIndexesSorted();
        int getLengthInBytes();
        boolean containsColumns(int[] columnIndexes);
        Type[] getKeyTypes();

    }
    static abstract class AbstractKeyHolder implements KeyHolder {
        protected Type[] rowTypes;
        protected boolean unique;
        protected int[] columnIndexes = new int[0];
        protected int[] columnIndexesSorted = new int[0];
        protected int lengthInBytes;
        protected Type[] keyTypes;

        public AbstractKeyHolder(Type[] rowTypes) {
            this.rowTypes = rowTypes;
        }

        /**
         * Recomputes the derived fields from columnIndexes and must run after every change to it.
         * Both lengthInBytes and keyTypes cover every row column from 0 up to the highest key
         * index, not just the key columns. For indexes {2, 0}, keyTypes holds rowTypes[0..2],
         * lengthInBytes sums three column sizes and columnIndexesSorted becomes {0, 2}. With no
         * indexes, keyTypes is empty and lengthInBytes stays 0.
         */
        protected void init() {
            lengthInBytes = 0;
            int lastIndex = -1;
            for (int i : columnIndexes) {
                lastIndex = Math.max(i, lastIndex);
            }
            if (lastIndex >= 0) {
                for (int i = 0; i <= lastIndex; i++) {
                    try {
                        lengthInBytes += new RowOutputBinary(null).getSize(1, rowTypes[i]);
                    } catch (Exception exception) {
                        lengthInBytes = 0;
                    }
                }
            }
            keyTypes = new Type[lastIndex + 1];
            for (int i = 0; i <= lastIndex; i++) {
                keyTypes[i] = rowTypes[i];
            }
            columnIndexesSorted = Arrays.copyOf(columnIndexes, columnIndexes.length);
            Arrays.sort(columnIndexesSorted);
        }
        @Override
        public Type[] getRowTypes() { return rowTypes; }

        @Override
        public boolean isUnique() {
            return unique;
        }

        @Override
        public int[] getColumnIndexes() {
            return columnIndexes;
        }

        public int[] getColumnIndexesSorted() {
            return columnIndexesSorted;
        }

        @Override
        public int getLengthInBytes() {
            return lengthInBytes;
        }

        @Override
        public boolean containsColumns(int[] columnIndexes) {
            for (int i : columnIndexes) {
                boolean found = false;
                for (int j : this.columnIndexes) {
                    if (j == i) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public Type[] getKeyTypes() { return keyTypes; }

        /**
         * Only a KeyHolderSingle can be equal, and only the sorted column indexes are compared, so
         * keys over the same columns in another order or with another unique flag count as
         * duplicates.
         */
        public boolean equals(Object obj) {
            return obj instanceof KeyHolderSingle && Arrays.equals(((KeyHolderSingle) obj).columnIndexesSorted,
                    columnIndexesSorted);
        }
    }

    public static class KeyHolderSingle extends AbstractKeyHolder {
        public KeyHolderSingle(Type[] rowTypes, int[] columnIndexes, boolean unique) {
            super(rowTypes);
            this.columnIndexes = Arrays.copyOf(columnIndexes, columnIndexes.length);
            this.unique = unique;
            init();
        }
    }

    public static class KeyHolderCompound extends AbstractKeyHolder {
        public KeyHolderCompound(Type[] rowTypes) {
            super(rowTypes);
        }

        /**
         * Merges another key's columns in, appending only indexes not yet present and keeping
         * first-seen order, then recomputes. Since unique starts false and is only ANDed, a
         * compound key never reports unique.
         */
        public void addIndex(KeyHolder index) {
            unique &= index.isUnique();
            for (int i : index.getColumnIndexes()) {
                boolean found = false;
                for (int j : columnIndexes) {
                    if (i == j) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    columnIndexes = Arrays.copyOf(columnIndexes, columnIndexes.length + 1);
                    columnIndexes[columnIndexes.length - 1] = i;
                }
            }
            init();
        }

    }

    private final Type[] rowTypes;
    private List<KeyHolderSingle> keys = new ArrayList<>();
    private KeyHolderCompound compoundKey;
    private int maxKeyIndex = 0;

    public FileQueueRowTypesKeysHolder(Type[] rowTypes) {
        this.rowTypes = rowTypes;
    }

    public Type[] getRowTypes() {
        return rowTypes;
    }

    /**
     * Null or empty index arrays are ignored, as is any key equal to one already stored.
     */
    public void addKey(int[] columnIndexes, boolean unique) {
        if (columnIndexes == null || columnIndexes.length == 0) {
            return;
        }
        KeyHolderSingle index = new KeyHolderSingle(rowTypes, columnIndexes, unique);
        if (keys.contains(index)) {
            return;
        }
        index.init();
        keys.add(index);
        if (compoundKey == null) {
            compoundKey = new KeyHolderCompound(rowTypes);
            compoundKey.addIndex(index);
        }

        // maxKeyIndex starts at 0, so a key on column 0 alone leaves it unchanged.
        for (int i : index.getColumnIndexesSorted()) {
            maxKeyIndex = Math.max(i, maxKeyIndex);
        }
    }

    public int getMaxKeyIndex() {
        return maxKeyIndex;
    }
    public KeyHolder getCompoundKey() {
        return compoundKey;
    }

    /**
     * With no columns given, returns the compound key, which is null before any addKey. Otherwise
     * returns the last stored key that contains all requested columns, or null when none does.
     */
    public KeyHolder getKeyForColumns(int[] columnIndexes) {
        if (columnIndexes == null || columnIndexes.length == 0) {
            return getCompoundKey();
        }
        KeyHolder result = null;
        for (KeyHolderSingle index : keys) {
            if (index.containsColumns(columnIndexes)) {
                result = index;
            }
        }
        return result;
    }

    /**
     * Returns the stored list itself, so changes made through it affect later lookups.
     */
    public List<KeyHolderSingle> getKeys() {
        return keys;
    }
}

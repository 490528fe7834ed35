package com.alvitra.ds.persist;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the free blocks of a data file, by size, so that the space of removed rows is used again.
 * Blocks too small to be used again, and blocks beyond the capacity, count as lost space, which
 * a defrag recovers.
 */
public class DataFileBlockManager {

    /** free block positions (in bytes) by block size */
    private final TreeMap<Integer, ArrayList<Long>> blocks = new TreeMap<>();
    private final int                              capacity;
    private final int                              scale;
    private final int                              minReuse;
    private long                                   lostSize;
    private int                                    count;
    private long                                   freeSize;

    /**
     * @param capacity the largest number of free blocks kept
     * @param scale the file scale; block sizes are multiples of it
     * @param minReuse the smallest block size that is used again
     * @param lostSize the lost space of the file when it is opened
     */
    public DataFileBlockManager(int capacity, int scale, int minReuse, long lostSize) {

        this.capacity = capacity;
        this.scale    = scale < 1 ? 1
                                  : scale;
        this.minReuse = minReuse < this.scale ? this.scale
                                              : minReuse;
        this.lostSize = lostSize;
    }

    /**
     * Adds a free block at pos (in bytes) of the given size.
     */
    public synchronized void add(long pos, int size) {

        if (size <= 0) {
            return;
        }

        if (capacity == 0 || size < minReuse) {
            lostSize += size;

            return;
        }

        if (count >= capacity) {

            // the smallest block is given up
            Map.Entry<Integer, ArrayList<Long>> smallest = blocks.firstEntry();

            if (smallest.getKey() >= size) {
                lostSize += size;

                return;
            }

            removeOne(smallest.getKey(), smallest.getValue());

            lostSize += smallest.getKey();
        }

        blocks.computeIfAbsent(size, k -> new ArrayList<>()).add(pos);

        count++;

        freeSize += size;
    }

    /**
     * Takes a block of at least rowSize bytes; the rest of a larger block stays free.
     *
     * @return the position in bytes, or -1 when no block is large enough
     */
    public synchronized long get(int rowSize) {

        Map.Entry<Integer, ArrayList<Long>> entry = blocks.ceilingEntry(rowSize);

        if (entry == null) {
            return -1;
        }

        int  size = entry.getKey();
        long pos  = removeOne(size, entry.getValue());

        int rest = size - rowSize;

        if (rest > 0) {
            add(pos + rowSize, rest);
        }

        return pos;
    }

    private long removeOne(int size, ArrayList<Long> list) {

        long pos = list.remove(list.size() - 1);

        if (list.isEmpty()) {
            blocks.remove(size);
        }

        count--;

        freeSize -= size;

        return pos;
    }

    public synchronized int size() {
        return count;
    }

    public synchronized long getLostBlocksSize() {
        return lostSize;
    }

    public synchronized long getFreeBlocksSize() {
        return freeSize;
    }

    public synchronized void clear() {

        blocks.clear();

        count    = 0;
        freeSize = 0;
        lostSize = 0;
    }
}

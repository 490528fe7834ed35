/*
 * Keeps bytes in an array whose first size entries form the list; the rest is spare capacity.
 * Adding goes through grow, which reallocates only when the needed capacity exceeds the array,
 * while reads, writes and removals check the index against size. The iterator reads the live
 * fields, so it sees changes made while iterating.
 */
package com.alvitra.ds.stable.lists;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Growable list of primitive bytes over a plain array.
 */
public class ByteArrayList implements ByteIterable {

    private static final int DEFAULT_CAPACITY = 16;
    private static final float DEFAULT_GROW_FACTOR = 1.5f;

    private byte[] elements;
    private int size;

    public ByteArrayList() {
        this(DEFAULT_CAPACITY);
    }

    public ByteArrayList(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Capacity " + capacity + " is negative.");
        }
        elements = new byte[capacity];
    }

    /**
     * Returns the same array when it already fits. Otherwise the new length is the larger of the
     * requested capacity and 1.5 times the old length, capped at Integer.MAX_VALUE - 8: from 16
     * slots, adding a 17th byte gives 24; from 0 slots, one byte gives 1. Only the first
     * preserveLength entries are copied.
     */
    private static byte[] grow(byte[] array, int capacity, int preserveLength) {
        if (capacity <= array.length) {
            return array;
        }
        long grown = (long) (array.length * (double) DEFAULT_GROW_FACTOR);
        int newLength = (int) Math.min(Integer.MAX_VALUE - 8, Math.max(capacity, grown));
        byte[] result = new byte[newLength];
        System.arraycopy(array, 0, result, 0, Math.min(preserveLength, array.length));
        return result;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int capacity() {
        return elements.length;
    }

    /**
     * The backing array; only the first size() entries are in use.
     */
    public byte[] elements() {
        return elements;
    }

    public byte getByte(int index) {
        checkIndex(index);
        return elements[index];
    }

    /**
     * Replaces the entry at index and returns the previous value.
     */
    public byte set(int index, byte value) {
        checkIndex(index);
        byte old = elements[index];
        elements[index] = value;
        return old;
    }

    public boolean add(byte value) {
        elements = grow(elements, size + 1, size);
        elements[size++] = value;
        return true;
    }

    public void addAll(ByteArrayList other) {
        // Growing once for the whole batch avoids reallocating for each byte.
        elements = grow(elements, size + other.size, size);
        System.arraycopy(other.elements, 0, elements, size, other.size);
        size += other.size;
    }

    /**
     * Removes the entry at index, shifting later entries down, and returns the removed value.
     */
    public byte removeByIndex(int index) {
        checkIndex(index);
        byte old = elements[index];
        // Shrinking size first makes size - index the number of entries after the removed one:
        // with 5 entries, removing index 2 moves entries 3 and 4 down. Removing the last entry
        // skips the copy, and the old last slot keeps its stale value.
        size--;
        if (index < size) {
            System.arraycopy(elements, index + 1, elements, index, size - index);
        }
        return old;
    }

    /**
     * Returns the first index holding value, or -1.
     */
    public int indexOf(byte value) {
        // Linear scan over the used entries only.
        for (int i = 0; i < size; i++) {
            if (elements[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(byte value) {
        return indexOf(value) >= 0;
    }

    /**
     * Empties the list but keeps the allocated capacity.
     */
    public void clear() {
        // Old bytes stay in the array until overwritten.
        size = 0;
    }

    public void trimToSize() {
        if (elements.length != size) {
            elements = Arrays.copyOf(elements, size);
        }
    }

    public byte[] toByteArray() {
        // A fresh array of length size, so changes to it do not reach the list.
        return Arrays.copyOf(elements, size);
    }

    @Override
    public ByteIterator iterator() {
        return new ByteIterator() {

            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public byte nextByte() {
                // Throws once all size entries have been read.
                if (next >= size) {
                    throw new NoSuchElementException();
                }
                return elements[next++];
            }
        };
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " is out of bounds for size " + size + ".");
        }
    }

    @Override
    public String toString() {
        return Arrays.toString(toByteArray());
    }
}

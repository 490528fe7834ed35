package com.alvitra.ds.stable.lists;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Growable list of primitive ints over a plain array. The static grow and ensureCapacity helpers
 * are also used by other structures that keep their own int arrays.
 */
public class IntArrayList implements IntIterable {

    private static final int DEFAULT_CAPACITY = 16;
    private static final float DEFAULT_GROW_FACTOR = 1.5f;

    private int[] elements;
    private int size;

    public IntArrayList() {
        this(DEFAULT_CAPACITY);
    }

    public IntArrayList(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Capacity " + capacity + " is negative.");
        }
        elements = new int[capacity];
    }

    /**
     * Returns an array of at least capacity entries holding the first preserveLength entries of
     * array. A larger array grows by growFactor, so repeated single steps do not copy each time;
     * the array itself is returned when it is already long enough.
     */
    public static int[] grow(int[] array, int capacity, int preserveLength, float growFactor) {
        if (capacity <= array.length) {
            return array;
        }
        long grown = (long) (array.length * (double) growFactor);
        int newLength = (int) Math.min(Integer.MAX_VALUE - 8, Math.max(capacity, grown));
        int[] result = new int[newLength];
        System.arraycopy(array, 0, result, 0, Math.min(preserveLength, array.length));
        return result;
    }

    /**
     * Like grow, but a new array gets exactly capacity entries.
     */
    public static int[] ensureCapacity(int[] array, int capacity, int preserveLength) {
        if (capacity <= array.length) {
            return array;
        }
        int[] result = new int[capacity];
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
    public int[] elements() {
        return elements;
    }

    public int getInt(int index) {
        checkIndex(index);
        return elements[index];
    }

    /**
     * Replaces the entry at index and returns the previous value.
     */
    public int set(int index, int value) {
        checkIndex(index);
        int old = elements[index];
        elements[index] = value;
        return old;
    }

    public boolean add(int value) {
        elements = grow(elements, size + 1, size, DEFAULT_GROW_FACTOR);
        elements[size++] = value;
        return true;
    }

    public void addAll(IntArrayList other) {
        elements = grow(elements, size + other.size, size, DEFAULT_GROW_FACTOR);
        System.arraycopy(other.elements, 0, elements, size, other.size);
        size += other.size;
    }

    /**
     * Removes the entry at index, shifting later entries down, and returns the removed value.
     */
    public int removeByIndex(int index) {
        checkIndex(index);
        int old = elements[index];
        size--;
        if (index < size) {
            System.arraycopy(elements, index + 1, elements, index, size - index);
        }
        return old;
    }

    /**
     * Returns the first index holding value, or -1.
     */
    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (elements[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /**
     * Empties the list but keeps the allocated capacity.
     */
    public void clear() {
        size = 0;
    }

    public void trimToSize() {
        if (elements.length != size) {
            elements = Arrays.copyOf(elements, size);
        }
    }

    public int[] toIntArray() {
        return Arrays.copyOf(elements, size);
    }

    @Override
    public IntIterator iterator() {
        return new IntIterator() {

            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public int nextInt() {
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
        return Arrays.toString(toIntArray());
    }
}

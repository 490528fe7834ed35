package com.alvitra.ds.stable.utils;

import com.alvitra.ds.stable.lists.IntIterator;

import java.util.NoSuchElementException;

/**
 * The unbroken range of rows from 0 up to but excluding size. It never changes: add and the
 * combining methods return a new BitmapBackedSelection unless the result is again a range from 0.
 */
public class ContinuousSelection implements Selection {

    private final int size;

    public ContinuousSelection(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Selection size " + size + " is negative.");
        }
        this.size = size;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(int row) {
        return row >= 0 && row < size;
    }

    @Override
    public Selection add(int... rows) {
        // Appending the row just past the end keeps the range unbroken.
        if (rows.length == 1 && rows[0] == size) {
            return new ContinuousSelection(size + 1);
        }
        return new BitmapBackedSelection(this).add(rows);
    }

    @Override
    public Selection and(Selection other) {
        return new BitmapBackedSelection(this).and(other);
    }

    @Override
    public Selection or(Selection other) {
        return new BitmapBackedSelection(this).or(other);
    }

    @Override
    public Selection andNot(Selection other) {
        return new BitmapBackedSelection(this).andNot(other);
    }

    @Override
    public int[] toArray() {
        int[] rows = new int[size];
        for (int i = 0; i < size; i++) {
            rows[i] = i;
        }
        return rows;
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
                return next++;
            }
        };
    }

    @Override
    public String toString() {
        return "Selection[0.." + size + ")";
    }
}

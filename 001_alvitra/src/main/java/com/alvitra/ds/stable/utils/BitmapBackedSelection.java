package com.alvitra.ds.stable.utils;

import com.alvitra.ds.stable.lists.IntIterator;

import java.util.BitSet;
import java.util.NoSuchElementException;

/**
 * A selection kept as a bitmap, one bit per row. It is changed in place by add and by the
 * combining methods, which return this selection.
 */
public class BitmapBackedSelection implements Selection {

    private final BitSet bits;

    public BitmapBackedSelection() {
        this.bits = new BitSet();
    }

    public BitmapBackedSelection(int... rows) {
        this();
        add(rows);
    }

    /**
     * Copies the rows of the given selection.
     */
    public BitmapBackedSelection(Selection selection) {
        this.bits = toBitSet(selection);
    }

    /**
     * Uses the given bitmap without copying it.
     */
    public BitmapBackedSelection(BitSet bits) {
        this.bits = bits;
    }

    /**
     * Returns a new bitmap holding the rows of the selection.
     */
    public static BitSet toBitSet(Selection selection) {
        if (selection instanceof BitmapBackedSelection) {
            return (BitSet) ((BitmapBackedSelection) selection).bits.clone();
        }
        BitSet result = new BitSet();
        if (selection instanceof ContinuousSelection) {
            result.set(0, selection.size());
            return result;
        }
        IntIterator iterator = selection.iterator();
        while (iterator.hasNext()) {
            result.set(iterator.nextInt());
        }
        return result;
    }

    private static BitSet bitsOf(Selection selection) {
        // The other selection's own bitmap is only read, so it need not be copied.
        if (selection instanceof BitmapBackedSelection) {
            return ((BitmapBackedSelection) selection).bits;
        }
        return toBitSet(selection);
    }

    @Override
    public int size() {
        return bits.cardinality();
    }

    @Override
    public boolean isEmpty() {
        return bits.isEmpty();
    }

    @Override
    public boolean contains(int row) {
        return row >= 0 && bits.get(row);
    }

    @Override
    public Selection add(int... rows) {
        for (int row : rows) {
            bits.set(row);
        }
        return this;
    }

    /**
     * Adds the rows from start up to but excluding end.
     */
    public Selection addRange(int start, int end) {
        bits.set(start, end);
        return this;
    }

    @Override
    public Selection and(Selection other) {
        bits.and(bitsOf(other));
        return this;
    }

    @Override
    public Selection or(Selection other) {
        bits.or(bitsOf(other));
        return this;
    }

    @Override
    public Selection andNot(Selection other) {
        bits.andNot(bitsOf(other));
        return this;
    }

    @Override
    public int[] toArray() {
        return bits.stream().toArray();
    }

    @Override
    public IntIterator iterator() {
        return new IntIterator() {

            private int next = bits.nextSetBit(0);

            @Override
            public boolean hasNext() {
                return next >= 0;
            }

            @Override
            public int nextInt() {
                if (next < 0) {
                    throw new NoSuchElementException();
                }
                int current = next;
                next = current == Integer.MAX_VALUE ? -1 : bits.nextSetBit(current + 1);
                return current;
            }
        };
    }

    @Override
    public String toString() {
        return "Selection" + bits;
    }
}

package com.alvitra.ds.stable.utils;

import com.alvitra.ds.stable.lists.IntComparator;

/**
 * Sorts arrays of row numbers by a comparator over rows. The sort is not stable.
 */
public class ArraySort {

    /**
     * Ranges up to this length are finished by insertion sort.
     */
    private static final int INSERTION_SORT_LIMIT = 16;

    private ArraySort() {
    }

    public static void quickSort(int[] array, IntComparator comparator) {
        quickSort(array, 0, array.length, comparator);
    }

    /**
     * Sorts the entries from start up to but excluding end.
     */
    public static void quickSort(int[] array, int start, int end, IntComparator comparator) {
        // The smaller part is sorted by recursion and the larger one by the loop, so the
        // recursion depth stays logarithmic.
        while (end - start > INSERTION_SORT_LIMIT) {
            int pivot = array[medianOfThree(array, start, start + (end - start) / 2, end - 1, comparator)];
            int low = start;
            int high = end - 1;
            while (low <= high) {
                while (comparator.compare(array[low], pivot) < 0) {
                    low++;
                }
                while (comparator.compare(array[high], pivot) > 0) {
                    high--;
                }
                if (low <= high) {
                    swap(array, low++, high--);
                }
            }
            // Now [start, high] <= pivot <= [low, end).
            if (high + 1 - start < end - low) {
                quickSort(array, start, high + 1, comparator);
                start = low;
            } else {
                quickSort(array, low, end, comparator);
                end = high + 1;
            }
        }
        insertionSort(array, start, end, comparator);
    }

    private static void insertionSort(int[] array, int start, int end, IntComparator comparator) {
        for (int i = start + 1; i < end; i++) {
            int value = array[i];
            int j = i - 1;
            while (j >= start && comparator.compare(array[j], value) > 0) {
                array[j + 1] = array[j];
                j--;
            }
            array[j + 1] = value;
        }
    }

    private static int medianOfThree(int[] array, int a, int b, int c, IntComparator comparator) {
        int ab = comparator.compare(array[a], array[b]);
        int ac = comparator.compare(array[a], array[c]);
        int bc = comparator.compare(array[b], array[c]);
        if (ab < 0) {
            return bc < 0 ? b : (ac < 0 ? c : a);
        }
        return bc > 0 ? b : (ac > 0 ? c : a);
    }

    private static void swap(int[] array, int i, int j) {
        int tmp = array[i];
        array[i] = array[j];
        array[j] = tmp;
    }
}

package com.alvitra.lib.utils;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the elements of an array, in index order. The array is not copied.
 */
public class ArrayIterator<T> implements Iterator<T>
{
    private final T[] array;
    private int index = 0;

    public ArrayIterator(T[] array)
    {
        this.array = array;
    }

    @Override
    public boolean hasNext()
    {
        return index < array.length;
    }

    @Override
    public T next()
    {
        if (index >= array.length)
        {
            throw new NoSuchElementException();
        }
        return array[index++];
    }
}

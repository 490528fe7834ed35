package com.alvitra.ds.stable.lists;

import java.util.PrimitiveIterator;

/**
 * Iterator over primitive long values; implementations only need hasNext and nextLong.
 */
public interface LongIterator extends PrimitiveIterator.OfLong {
}

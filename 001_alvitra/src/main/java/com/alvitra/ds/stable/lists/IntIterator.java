package com.alvitra.ds.stable.lists;

import java.util.PrimitiveIterator;

/**
 * Iterator over primitive int values, such as the row numbers of a selection; implementations
 * only need hasNext and nextInt.
 */
public interface IntIterator extends PrimitiveIterator.OfInt {
}

/*
 * Compares a held key with given key values; the sign orders them.
 */
package com.alvitra.ds.persist.jfq;

public interface FileQueueKeyComparator
{

  int compareTo(Object[] object);

} // FileQueueKeyComparator

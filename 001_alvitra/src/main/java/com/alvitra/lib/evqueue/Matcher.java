/*
 * Predicate choosing which queued object a matcher-based dequeue removes.
 */
package com.alvitra.lib.evqueue;

public interface Matcher<T>
{
	boolean matches(T object);
}

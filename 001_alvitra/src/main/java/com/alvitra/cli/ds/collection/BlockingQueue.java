/*
 * Joins the package's Queue with java.util.concurrent.BlockingQueue<Object>, restating drainTo and
 * the bulk Collection methods with their inherited signatures.
 */
package com.alvitra.cli.ds.collection;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * RPL BlockingQueue is an extension for java.util.concurrent.BlockingQueue
 */
public interface BlockingQueue extends Queue, java.util.concurrent.BlockingQueue<Object>
{
    @Override
    public abstract int drainTo(Collection<? super Object> target);

    @Override
    public abstract int drainTo(Collection<? super Object> target, int maxElements);

    @Override
    boolean containsAll(Collection<?> c);

    @Override
    boolean addAll(Collection<? extends Object> c);

    @Override
    boolean removeAll(Collection<?> c);

    @Override
    boolean retainAll(Collection<?> c);

    /**
     * takeLast and pollLast both declare InterruptedException, and pollLast also takes a timeout
     * measured in unit.
     */
    public Object takeLast() throws InterruptedException;

    public Object pollLast(long timeout, TimeUnit unit) throws InterruptedException;

}

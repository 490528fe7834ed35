/*
 * Adds pattern-based access on top of BlockingQueue: take and read families, each with first and
 * last forms, waiting forms, and waiting forms bounded by a long amount and a TimeUnit, all
 * returning ImmutableEventDatagram. It also offers readAll, a pattern count, start and stop, and
 * pattern-filtered drainTo overloads.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.sdo.ImmutableEventDatagram;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * RPL EventQueue
 */
public interface EventQueue extends BlockingQueue
{
    /**
     * Unlike the inherited takeLast(), none of these pattern methods declares
     * InterruptedException.
     */
    public ImmutableEventDatagram take(String pattern);

    public ImmutableEventDatagram takeLast(String pattern);

    public ImmutableEventDatagram waitToTake(String pattern);

    public ImmutableEventDatagram waitToTakeLast(String pattern);

    public ImmutableEventDatagram waitToTake(String pattern, long timeout, TimeUnit unit);

    public ImmutableEventDatagram waitToTakeLast(String pattern, long timeout, TimeUnit unit);


    public ImmutableEventDatagram read(String pattern);

    public ImmutableEventDatagram readLast(String pattern);

    public ImmutableEventDatagram waitToRead(String pattern);

    public ImmutableEventDatagram waitToReadLast(String pattern);

    public ImmutableEventDatagram waitToRead(String pattern, long timeout, TimeUnit unit);

    public ImmutableEventDatagram waitToReadLast(String pattern, long timeout, TimeUnit unit);

    public List<ImmutableEventDatagram> readAll();

    public long count(String pattern);

    public void start();

    public void stop();

    public int drainTo(Collection<? super Object> c, String pattern);

    public int drainTo(Collection<? super Object> c, int maxElements, String pattern);

}

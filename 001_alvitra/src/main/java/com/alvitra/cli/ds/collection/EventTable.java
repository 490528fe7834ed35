/*
 * Table that works with ImmutableEventDatagram rows: insert, upsert and delete overload Table's
 * row methods with that type, and the take and read families repeat EventQueue's pattern methods,
 * with first and last, waiting and timed forms.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.sdo.ImmutableEventDatagram;

import java.util.concurrent.TimeUnit;

/**
 * RPL EventTable
 */
public interface EventTable extends Table
{
    public void insert(ImmutableEventDatagram row);

    public void upsert(ImmutableEventDatagram row);

    /**
     * This delete takes a whole datagram, while Table's delete overloads take a String primary key
     * or an int position.
     */
    public void delete(ImmutableEventDatagram row);

    public void start();

    public void stop();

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

}

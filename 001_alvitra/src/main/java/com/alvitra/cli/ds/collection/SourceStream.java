/*
 * Data collection with only lifecycle operations: start, stop, suspend and resume.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.cli.ds.DataCollection;

/**
 * RPL SourceStream
 */
public interface SourceStream extends DataCollection 
{
    public void start();
    public void stop();
    public void resume();
    public void suspend();
}

package com.alvitra.runtime.stats;

import com.alvitra.sdo.CloneableDataObject;

/**
 * The thread snapshot.
 */
public class ThreadStats extends CloneableDataObject {
    private long id;
    private String name;
    private ThreadStateAdapter stateAdapter;

    // Gets the thread ID.
    public long getId() {
        return id;
    }

    // Gets the name.
    public String getName() {
        return name;
    }

    // Gets the thread state.
    public Thread.State getState() {
        // The state adapter exists only to keep the state in the serialised form as an ordinal.
        return stateAdapter.getThreadState();
    }

    // Creates a instance with the specified parameters.
    ThreadStats(long id, String name, Thread.State state) {
        this.id = id;
        this.name = name;
        stateAdapter = new ThreadStateAdapter(state);
    }
}

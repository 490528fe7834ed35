package com.alvitra.runtime.stats;

import com.alvitra.sdo.CloneableDataObject;

/**
 * The thread state adapter.
 */
class ThreadStateAdapter extends CloneableDataObject {
    /**
     * The state is kept as its ordinal; the enum field is transient and rebuilt lazily, so only
     * the int is serialised.
     */
    private int itemNumber;
    private transient Thread.State threadState = null;

    // Creates a instance with the state.
    ThreadStateAdapter(Thread.State threadState) {
        itemNumber = threadState.ordinal();
    }

    // Gets the thread state.
    Thread.State getThreadState() {
        if (threadState == null) {
            // Depends on Thread.State keeping the same constant order on both sides.
            threadState = Thread.State.values()[itemNumber];
        }

        return threadState;
    }
}

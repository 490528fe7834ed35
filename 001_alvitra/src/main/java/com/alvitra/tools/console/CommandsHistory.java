/*
 * Keeps a bounded list of past commands for moving up and down through them. When full, it drops
 * the oldest entry, and it skips a command equal to the newest one. An iterator index, with -2
 * meaning not navigating, moves back through previousCommand and forward through nextCommand.
 * Stepping past the newest entry returns the line given to setLastCommand and ends navigation. A
 * stored index makes a recalled command that is run again come back first on the next
 * previousCommand.
 */
package com.alvitra.tools.console;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class CommandsHistory<T> {
    public static int DEFAULT_LIMIT = 1000;
	
    private int limitCount = DEFAULT_LIMIT;
    private List<T> history = Collections.synchronizedList(new LinkedList<T>());
    /**
     * -2 means no navigation; otherwise it is the index of the entry last returned.
     */
    private transient int iteratorIndex = -2;
    private transient int iteratorStoredIndex = -2;
    private transient T lastCommand = null;
    private transient long lastUpdateTime = 0;

    public CommandsHistory() {
        this(DEFAULT_LIMIT);
    }

    public CommandsHistory(int limit) {
        this.limitCount = limit;
    }

    public void addCommand(T o) {
        // When the command equals the newest entry, nothing is added but the position is stored.
        // So after recalling b from [a, b] and running it, previousCommand returns b again, and
        // the call after that returns a.
        if (!history.isEmpty() && history.get(history.size() - 1) != null && history.get(history.size() - 1).equals(o)) {
            storeCurrentElement();
            return;
        }

        // When full, the head is removed and the navigation index moves down with it, clamped at
        // 0.
        if (history.size() >= limitCount && history.size() > 0) {
            history.remove(0);
            if (iteratorIndex != -2) {
                iteratorIndex--;
                if (iteratorIndex <= 0) iteratorIndex = 0;
            }
        }
        // A limit of 0 or less keeps nothing.
        if (limitCount > 0) {
            history.add(o);
            storeCurrentElement();
            // Navigation continues only if the entry at the current index still equals the new
            // command.
            if (iteratorIndex != -2 && !history.get(iteratorIndex).equals(o)) resetIterator();
            setLastUpdateTime();
        }
    }

    public void storeCurrentElement() {
        iteratorStoredIndex = iteratorIndex;
    }

    public T previousCommand() {
        if (iteratorStoredIndex != -2) {
            T r = history.get(iteratorStoredIndex);
            iteratorStoredIndex = -2;
            return r;
        }

        if (iteratorIndex == -2) iteratorIndex = history.size();
        iteratorIndex--;
        // Clamped at the oldest entry, so repeated calls keep returning it; on an empty history
        // the result is null.
        if (iteratorIndex < 0) iteratorIndex = 0;
        return iteratorIndex >= history.size() ? null : history.get(iteratorIndex);
    }

    public T nextCommand() {
        iteratorStoredIndex = -2;

        if (iteratorIndex == -2 || iteratorIndex >= history.size()) {
            // Past the newest entry, the saved edit line is returned and navigation ends, which
            // also clears that line.
            T r = lastCommand;
            resetIterator();
            return r;
        }

        iteratorIndex++;
        if (iteratorIndex >= history.size()) {
            T r = lastCommand;
            resetIterator();
            return r;
        }
        return history.get(iteratorIndex);
    }

    public T getLastCommand() {
        return lastCommand;
    }

    public void setLastCommand(T lastCommand) {
        this.lastCommand = lastCommand;
    }

    public void resetIterator() {
        this.iteratorIndex = -2;
        this.iteratorStoredIndex = -2;
        lastCommand = null;
    }

    public T getCommand(int i) {
        try {
            return history.get(i);
        } catch (Exception ee) {
            return null;
        }
    }

    public void clear() {
        history.clear();
        resetIterator();
    }

    public void setLimitCount(int newLimit) {
        this.limitCount = newLimit;
        // Lowering the limit drops the oldest entries first, and navigation is reset because the
        // old indexes no longer match.
        while (history.size() > newLimit && history.size() > 0) {
            history.remove(0);
        }
        resetIterator();
        setLastUpdateTime();
    }

    public int getLimitCount() {
        return limitCount;
    }
	
    public List<T> getHistory() {
        return Collections.unmodifiableList(history);
    }

    private void setLastUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }
}

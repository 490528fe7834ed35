/*
 * Holds a current state value of generic type T, plus a map of "suspect originators", each mapped
 * to an error text. Registering an originator switches the state to the configured suspect value.
 * Removing the last originator switches it to the configured online value. setState replaces the
 * state outright and forgets all originators. Originator identity comes from the nested
 * equals/hashCode rules. Most accessors synchronize on the holder; clone copies every field
 * through a subclass-supplied instance.
 */
package com.alvitra.ds.state;

import com.alvitra.ds.NameManager;
import com.alvitra.tools.parser.ParserPositionalException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class StateHolder<T> {
    /**
     * Key type for the suspect map. toString returns the full name, so maps of originators print
     * with their full names.
     */
    public static abstract class SuspectStateOriginator {
        public abstract String getName();
        public abstract String getFullName();

        public String toString() {
            return getFullName();
        }
    }

    public static abstract class AbstractObjectNamedSuspectStateOriginator extends SuspectStateOriginator {
        private NameManager.ObjectName objectName;

        protected AbstractObjectNamedSuspectStateOriginator(NameManager.ObjectName objectName) {
            this.objectName = objectName;
        }

        public String getName() {
            return objectName.name;
        }

        public String getFullName() {
            return objectName.getSchemaQualifiedStatementName();
        }

        /**
         * The hash uses only the schema-qualified statement name, matching equals below, so two
         * originators with the same qualified name collapse into one map entry.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((objectName == null) ? 0 : objectName.getSchemaQualifiedStatementName().hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Equality requires the exact same runtime class. Two different subclasses with the
            // same object name are therefore distinct keys.
            if (getClass() != obj.getClass())
                return false;
            AbstractObjectNamedSuspectStateOriginator other = (AbstractObjectNamedSuspectStateOriginator) obj;

            return (objectName == other.objectName) ||
                    (objectName != null) && (obj != null) &&
                            objectName.getSchemaQualifiedStatementName().equals
                                    (other.objectName.getSchemaQualifiedStatementName());
        }
    }

    public static abstract class AbstractNamedSuspectStateOriginator extends SuspectStateOriginator {
        private String name;

        protected AbstractNamedSuspectStateOriginator(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFullName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // Unlike the object-named variant, equality uses instanceof. Any two subclasses with
            // equal names compare equal, and a null name equals a null name.
            if (!(o instanceof AbstractNamedSuspectStateOriginator))
                return false;
            AbstractNamedSuspectStateOriginator that = (AbstractNamedSuspectStateOriginator) o;
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }

    /**
     * Splits the map in place. The entries whose key matches the predicate are collected into the
     * returned list, then removed from the passed map. Non-matching entries stay, and an empty map
     * yields an empty list.
     */
    public static List<Map.Entry<SuspectStateOriginator, String>> excludeOriginators(Map<SuspectStateOriginator, String> originators,
                                                                                 Predicate<SuspectStateOriginator> predicate) {
        List<Map.Entry<SuspectStateOriginator, String>> sublist = originators.entrySet().stream().filter(e -> predicate.test(e.getKey())).collect(Collectors.toList());
        originators.entrySet().removeIf(e -> predicate.test(e.getKey()));
        return sublist;
    }

    /**
     * The suspect and online values are compared and assigned by reference. isSuspectState uses
     * ==, so only the exact object passed to the constructor counts as suspect.
     */
    protected T state;
    private Map<SuspectStateOriginator, String> suspectOriginators = new HashMap<>();
    private T suspectState;
    private T onlineState;
    private String lastError = "";

    public StateHolder(T initialState, T suspectState, T onlineState) {
        this.state = initialState;
        this.suspectState = suspectState;
        this.onlineState = onlineState;
    }

    public synchronized T getState() {
        return state;
    }

    /**
     * Clearing the originators means a later resetSuspectState will not be held back by errors
     * that were registered before this explicit state change.
     */
    public synchronized void setState(T state) {
        this.state = state;
        this.suspectOriginators.clear();
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * The other holder's originators and state are adopted only if it is currently suspect. Its
     * originators are merged into this holder's map, and existing entries with equal keys are
     * overwritten.
     */
    public synchronized void setSuspectState(StateHolder<T> holder) {
        if (holder.isSuspectState()) {
            this.suspectOriginators.putAll(holder.suspectOriginators);
            this.state = holder.getState();
        }
    }

    /**
     * An originator that is already present has its error text replaced. The map never holds two
     * entries for equal originators.
     */
    public synchronized void setSuspectState(SuspectStateOriginator originator, String error) {
        this.suspectOriginators.put(originator, error);
        this.state = suspectState;
    }

    public synchronized void setSuspectState(SuspectStateOriginator originator, Exception exception) {
        setSuspectState(originator, exception, null);
    }

    /**
     * Builds the error text. Example: a message "bad token" from a ParserPositionalException, with
     * add "Retry", gives "bad token", a blank line, the position message, a newline, then "Retry".
     * A null or empty add appends nothing.
     */
    public synchronized void setSuspectState(SuspectStateOriginator originator, Exception exception, String add) {
        setSuspectState(originator, ((exception instanceof ParserPositionalException) ?
            exception.getMessage() + "\n\n" +
            ((ParserPositionalException) exception).getLineAndPositionMessage()
            : exception.getMessage()) + ((add != null && add.length() > 0) ? "\n" + add : ""));
    }

    /**
     * The state returns to online only once the map is empty. Example: with originators A and B
     * registered, resetting A keeps the suspect state and resetting B switches to online. If the
     * map is already empty, the call still forces the online state.
     */
    public synchronized void resetSuspectState(SuspectStateOriginator originator) {
        suspectOriginators.remove(originator);
        if (suspectOriginators.size() == 0)
            this.state = onlineState;
    }

    public synchronized boolean isSuspectState() {
        return this.state == suspectState;
    }

    public synchronized Map<SuspectStateOriginator, String> getSuspectStateOriginators() {
        // A copy is returned, so callers can iterate or modify it without affecting the holder or
        // needing its lock.
        return new HashMap<>(suspectOriginators);
    }

    @Override
    public StateHolder<T> clone() {
        StateHolder<T> cloned = doClone();
        cloned.lastError = this.lastError;
        cloned.onlineState = this.onlineState;
        cloned.state = this.state;
        cloned.suspectState = this.suspectState;
        cloned.suspectOriginators = new HashMap<>(this.suspectOriginators);
        return cloned;
    }

    protected abstract StateHolder<T> doClone();
}

package com.alvitra.slex;

/**
 * Interface for retrieving the type and current callable of a component that
 * supplies DSL operations.
 */

public interface DSLComponent<T>
{
    /**
     * @return String representing the object type for this DSL component
     */
    String getType();

    /**
     * @return Current calling component
     */
    T getCallable();
}

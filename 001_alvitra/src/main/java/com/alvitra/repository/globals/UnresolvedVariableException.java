package com.alvitra.repository.globals;

/**
 * This class is used to denote inability to resolve variable name into current value of a global variable.
 * <p>
 * An instance of this class can be thrown by a {@link GlobalVariableCollection} implementation if it cannot find variable
 * with a given name when retrieving variable in specified or unspecified literal pool.
 *
 * @see GlobalVariableCollection#getVariable(String)
 * @see GlobalVariableCollection#getVariable(String, String)
 */
public class UnresolvedVariableException extends Exception {
    /**
     * Thrown when a variable name, with or without a pool, cannot be resolved to a value.
     */
    public UnresolvedVariableException() {
        super();
    }

    public UnresolvedVariableException(String message) {
        super(message);
    }
}

/*
 * Carries connection-pool failures, built from a message, a cause or both, each constructor
 * handing its arguments unchanged to FabricException.
 */
package com.alvitra.runtime.mf.admin.dfo;

import com.alvitra.sef.FabricException;

public class DatabaseConnectionPoolException extends FabricException {
    public DatabaseConnectionPoolException(String errorMsg) {
        super(errorMsg);
    }

    public DatabaseConnectionPoolException(String errorMsg, Throwable causedBy) {
        super(errorMsg, causedBy);
    }

    public DatabaseConnectionPoolException(Throwable causedBy) {
        super(causedBy);
    }

    /**
     * Returns one fixed label for every instance, whatever message or cause it holds.
     */
    protected String getPrefix() {
        return "Database connections pool exception.";
    }
}

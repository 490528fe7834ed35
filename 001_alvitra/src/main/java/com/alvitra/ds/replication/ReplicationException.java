/*
 * Unchecked exception that carries a ReplicationErrorCode with its message, so callers can act on
 * the code.
 */
package com.alvitra.ds.replication;

public class ReplicationException extends RuntimeException {
    /**
     * Starts as UNDEFINED; both constructors and setCode replace it.
     */
    private ReplicationErrorCode code = ReplicationErrorCode.UNDEFINED;

    public ReplicationException( ReplicationErrorCode code, String message ) {
        super( message );
        this.code = code;
    }

    public ReplicationException( ReplicationErrorCode code, String message, Throwable cause ) {
        super( message, cause );
        this.code = code;
    }

    public ReplicationErrorCode getCode() {
        return code;
    }

    public void setCode( ReplicationErrorCode code ) {
        this.code = code;
    }
}

/*
 * Fabric exception with an optional numeric error code and a wrapper flag, reported under a fixed
 * prefix.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sef.FabricException;

class ExchangeException extends FabricException {

    /**
     * Stays -1 unless a constructor taking a code is used.
     */
    private int errorCode = -1;
    /**
     * Set only by the cause-only constructor; the constructor taking a code and a cause leaves it
     * false.
     */
    private boolean isWrapper = false;

    ExchangeException() {
    }

    ExchangeException(String msg) {
        super(msg);
    }

    ExchangeException(Throwable excp) {
        super(excp);
        this.isWrapper = true;
    }

    ExchangeException(String msg, Throwable excp) {
        super(msg, excp);
    }

    ExchangeException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    ExchangeException(int errorCode, Throwable excp) {
        super(excp);
        this.errorCode = errorCode;
    }

    ExchangeException(int errorCode, String msg, Throwable excp) {
        super(msg, excp);
        this.errorCode = errorCode;
    }

    int getErrorCode() {
        return this.errorCode;
    }

    boolean isWrapper() {
        return this.isWrapper;
    }

    @Override
    protected String getPrefix() {
        return "Exchange Exception";
    }
}

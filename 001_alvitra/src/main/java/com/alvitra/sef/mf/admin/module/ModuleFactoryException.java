package com.alvitra.sef.mf.admin.module;

import com.alvitra.sef.FabricException;

/**
 * Exception of the ModuleFactory.
 */
public class ModuleFactoryException extends FabricException {

    /**
     * Defines possible errors in the module factory.
     */
    public enum ErrorCode {
        /**
         * These codes let callers tell apart failure cases that share one exception type.
         */
        INITIALIZATION_FAILED, INVALID_MODULE_CLASS, MODULE_ALREADY_ACTIVE, MODULE_ALREADY_EXISTS, MODULE_INITIALIZATION_FAILED, MODULE_NOT_EXIST, MODULE_REMOVING_FAILED, REPOSITORY_ERROR, SYSTEM_ERROR, UNDEFINED
    }

    /**
     * UNDEFINED remains the code whenever a constructor without an ErrorCode argument is used.
     */
    private ErrorCode errorCode = ErrorCode.UNDEFINED;


    /**
     * Creates instance of ModuleFactoryException.
     */
    protected ModuleFactoryException() {

        super();
    }


    /**
     * Creates instance of ModuleFactoryException.
     * 
     * @param msg
     *        Error message.
     */
    public ModuleFactoryException(final String msg) {

        super(msg);
    }


    /**
     * Creates instance of ModuleFactoryException.
     * 
     * @param e
     *        Original exception.
     */
    public ModuleFactoryException(final Throwable e) {

        super(e);
    }


    /**
     * Creates instance of ModuleFactoryException.
     * 
     * @param msg
     *        Error message.
     * @param e
     *        Original exception.
     */
    public ModuleFactoryException(final String msg, final Throwable e) {

        super(msg, e);
    }


    /**
     * Creates instance of ModuleFactoryException.
     * 
     * @param msg
     *        Error message.
     * @param errorCode
     *        Factory error code
     */
    public ModuleFactoryException(final String msg, final ErrorCode errorCode) {

        super(msg);
        this.errorCode = errorCode;
    }


    /**
     * Creates instance of ModuleFactoryException.
     * 
     * @param msg
     *        Error message.
     * @param e
     *        Original exception.
     * @param errorCode
     *        Factory error code
     */
    public ModuleFactoryException(final String msg, final Throwable e, final ErrorCode errorCode) {

        // Keeps the underlying cause, such as a repository or class-loading failure, for
        // diagnostics.
        super(msg, e);
        this.errorCode = errorCode;

    }


    public ErrorCode getErrorCode() {

        return errorCode;
    }


    /**
     * This text is shown ahead of the message when the exception is formatted.
     */
    @Override
    protected String getPrefix() {

        return "Module Factory Exception";
    }
}

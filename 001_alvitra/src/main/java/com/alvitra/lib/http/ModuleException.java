package com.alvitra.lib.http;

/**
 * Error of the HTTP client outside the transport: a server answer that the client cannot process, such as a
 * challenge that cannot be answered or a failed OAuth token request. Transport errors are {@link java.io.IOException}s.
 */
@SuppressWarnings("serial")
public class ModuleException extends Exception {
    public ModuleException(String message) { super(message); }
    public ModuleException(String message, Throwable cause) { super(message, cause); }
}

package com.alvitra.lib.http;

import java.io.IOException;

/**
 * The HTTP client is asked for a protocol (URL scheme) other than http and https.
 */
@SuppressWarnings("serial")
public class ProtocolNotSuppException extends IOException {
    public ProtocolNotSuppException(String message) { super(message); }
}

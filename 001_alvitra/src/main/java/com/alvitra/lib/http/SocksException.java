/*
 * Signals SOCKS failures as an IOException, with or without a message.
 */
package com.alvitra.lib.http;

import java.io.IOException;

/**
 * Exception for SOCKS errors.
 **/
@SuppressWarnings("serial")
public class SocksException extends IOException {
    public SocksException() {}
    public SocksException(String s) { super(s); }
}

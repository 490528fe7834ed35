package com.alvitra.sef.network.http.server.fabric;

/**
 * Link mode enum.
 */
public enum LinkMode {
    START, STOP, ATTACH, DETACH
}

package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.sef.network.http.server.authentication.runtime.TokenGenerator;

/**
 * Generates application ids: the initials of the application name padded to 4 characters, then
 * the time and random part.
 */
public class ApplicationIdGenerator implements TokenGenerator {
    private static final int SEGMENT_LENGTH = 4;

    @Override
    public String generate(String name) {
        return TokenGenerator.generateUtil(TokenGenerator.compressName(name, SEGMENT_LENGTH), SEGMENT_LENGTH);
    }
}

package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.sef.network.http.server.authentication.runtime.TokenGenerator;

/**
 * Generates API key token ids: the initials of the token name padded to 8 characters, then the
 * time and random part.
 */
public class ApiKeyTokenGenerator implements TokenGenerator {
    private static final int SEGMENT_LENGTH = 8;

    @Override
    public String generate(String name) {
        return TokenGenerator.generateUtil(TokenGenerator.compressName(name, SEGMENT_LENGTH), SEGMENT_LENGTH);
    }
}

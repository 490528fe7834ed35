/*
 * Hands out a new JWTBuilder or JWTDecoder on every call.
 */
package com.alvitra.sef.network.http.server.authentication.jwt;

public class JWT {

    public static JWTBuilder builder() {
        return new JWTBuilder();
    }


    public static JWTDecoder decoder() {
        return new JWTDecoder();
    }


}

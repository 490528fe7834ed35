/*
 * Holds the token header fields under the JSON names alg, cty, typ and kid, with chained setters.
 * JWTBuilder fills alg, typ and kid. JWTDecoder reads kid to find the key and alg to choose the
 * algorithm.
 */
package com.alvitra.sef.network.http.server.authentication.jwt;

import com.fasterxml.jackson.annotation.JsonProperty;

public class JWTHeader {

    @JsonProperty("alg")
    private String algorithm;

    @JsonProperty("cty")
    private String contentType;

    @JsonProperty("typ")
    private String type;

    /**
     * Carries the key entry's UUID, not its name.
     */
    @JsonProperty("kid")
    private String keyId;

    public String getAlgorithm() {
        return algorithm;
    }

    public JWTHeader setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public JWTHeader setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public String getType() {
        return type;
    }

    public JWTHeader setType(String type) {
        this.type = type;
        return this;
    }

    public String getKeyId() {
        return keyId;
    }

    public JWTHeader setKeyId(String keyId) {
        this.keyId = keyId;
        return this;
    }
}

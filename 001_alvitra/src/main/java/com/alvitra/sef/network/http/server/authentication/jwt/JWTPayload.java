/*
 * Holds the claims of a token with chained setters, mapped to iss, sub, exp, nbf, iat, jti and
 * aud. It also carries a res list of method and URL pairs that limits which requests the token can
 * authorize. All times are seconds since the epoch, and iat defaults to the moment the object is
 * created. The resource list is deduplicated on set and copied on get.
 */
package com.alvitra.sef.network.http.server.authentication.jwt;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class JWTPayload {

    /**
     * Equality and hash use only method and url, which lets setResources drop duplicates. toString
     * gives 'method - url', e.g. 'GET - /a'.
     */
    public static class JWTResource implements Application.ResourceBase {
        private String method;
        private String url;

        public JWTResource(String method, String url) {
            this.method = method;
            this.url = url;
        }

        @Override
        public String getMethod() {
            return method;
        }

        public JWTResource setMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public String getUrl() {
            return url;
        }

        public JWTResource setUrl(String url) {
            this.url = url;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof JWTResource)) return false;

            JWTResource that = (JWTResource) o;

            if (!Objects.equals(method, that.method))
                return false;
            return Objects.equals(url, that.url);
        }

        @Override
        public int hashCode() {
            return Objects.hash(method, url);
        }

        @Override
        public String toString() {
            return method + " - " + url;
        }
    }

    @JsonProperty("iss")
    private String issuer;

    @JsonProperty("sub")
    private String subject;

    @JsonProperty("exp")
    private Long expiresAt;

    @JsonProperty("nbf")
    private Long notBefore;

    /**
     * Set at construction, so a payload created 12.7 s after the epoch gets iat 12.
     */
    @JsonProperty("iat")
    private Long issuedAt = System.currentTimeMillis() / 1000;

    @JsonProperty("jti")
    private String jwtId;

    @JsonProperty("aud")
    private String audience;

    @JsonProperty("res")
    private List<JWTResource> resources;

    public String getIssuer() {
        return issuer;
    }

    public JWTPayload setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public JWTPayload setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public Date getExpiresAtDate() {
        return expiresAt != null ? new Date(expiresAt * 1000) : null;
    }

    public JWTPayload setExpiresAt(Long expiresAt) {
        this.expiresAt = expiresAt;
        return this;
    }

    /**
     * Adds seconds to the current iat: with iat 1000 and 3600, exp becomes 4600. A later
     * setIssuedAt does not move exp, so set iat first. A null iat makes this throw on unboxing.
     */
    public JWTPayload setExpiresIn(Long expiresIn) {
        expiresAt = issuedAt + expiresIn;
        return this;
    }

    /**
     * Milliseconds are truncated to whole seconds, e.g. 1999 ms becomes 1, and a null date clears
     * exp. A bare null argument does not compile, because it matches both overloads.
     */
    public JWTPayload setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt != null ? expiresAt.getTime() / 1000 : null;
        return this;
    }

    public Long getNotBefore() {
        return notBefore;
    }

    public JWTPayload setNotBefore(Long notBefore) {
        this.notBefore = notBefore;
        return this;
    }

    public Long getIssuedAt() {
        return issuedAt;
    }

    public JWTPayload setIssuedAt(Long issuedAt) {
        this.issuedAt = issuedAt;
        return this;
    }

    public String getJwtId() {
        return jwtId;
    }

    public JWTPayload setJwtId(String jwtId) {
        this.jwtId = jwtId;
        return this;
    }

    public String getAudience() {
        return audience;
    }

    public JWTPayload setAudience(String audience) {
        this.audience = audience;
        return this;
    }

    /**
     * Always returns a new list, empty when none are set, so callers can't change the payload's
     * list through it.
     */
    public List<JWTResource> getResources() {
        return resources != null ? new ArrayList<>(resources) : new ArrayList<>();
    }

    /**
     * Going through a HashSet removes duplicates but loses the given order. A null collection
     * throws.
     */
    public JWTPayload setResources(Collection<JWTResource> newResources) {
        this.resources = new ArrayList<JWTResource>(new HashSet<>(newResources));
        return this;
    }
}

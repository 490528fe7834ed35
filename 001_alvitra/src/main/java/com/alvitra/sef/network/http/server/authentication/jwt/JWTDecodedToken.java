package com.alvitra.sef.network.http.server.authentication.jwt;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * A JWT Decoded Token
 * <p>
 * Representation of a Decoded JSON Web Token.
 * Objects of this class hold the decoded data of a JWT, and allow to obtain the header, payload or signature
 * in their base 64 or json String representation.
 * </p>
 * <p>
 * The payload is deserialized lazily on the first call to getPayload().
 * </p>
 *
 **/
public class JWTDecodedToken {

    /**
     * Holds the encoded parts; the header is decoded eagerly and the payload only on demand.
     */
    private String[] parts;
    private JWTHeader header;
    private JWTPayload payload;

    /**
     * Splits a JWT into its parts and decodes its header.
     * <p>
     * A JWT has this form: xxxxx.yyyyy.zzzzz
     * It must have three parts, split by the dots . character.
     *
     * @param jwt the encoded token
     */
    JWTDecodedToken(String jwt) {
        // Fails on anything other than three dot-separated parts before any decoding is tried.
        parts = splitToken(jwt);
        String headerJson;
        try {
            headerJson = StringUtils.newStringUtf8(Base64.decodeBase64(parts[0]));
        } catch (NullPointerException e) {
            throw new JWTException("The UTF-8 Charset isn't initialized.", e);
        }
        header = (JWTHeader) JWTSerializer.deserialize(JWTHeader.class, headerJson);
    }

    /**
     * Getter for the Header part of this JWT in it's String representation. The result is still encoded in Base64.
     *
     * @return the header as a String.
     */
    public String getHeaderString() {
        return parts[0];
    }

    /**
     * Getter for the Payload part of this JWT in it's String representation. The result is still encoded in Base64.
     *
     * @return the payload as a String.
     */
    public String getPayloadString() {
        return parts[1];
    }

    /**
     * Getter for the Header part of this JWT in it's JSON form.
     *
     * @return the Header in a JSON string representation.
     */
    public String getHeaderJson() {
        return StringUtils.newStringUtf8(Base64.decodeBase64(parts[0]));
    }

    /**
     * Getter for the Payload part of this JWT in it's JSON form.
     *
     * @return the Payload in a JSON string representation.
     */
    public String getPayloadJson() {
        return StringUtils.newStringUtf8(Base64.decodeBase64(parts[1]));
    }

    /**
     * Getter for the Signature part of this JWT in it's String representation. The result is still encoded in Base64.
     *
     * @return the signature as a String.
     */
    public String getSignatureString() {
        return parts[2];
    }

    /**
     * Idempotent: the payload is parsed once and the cached object is reused afterwards.
     */
    public void deserializePayload() {
        if (this.payload != null) {
            return;
        }
        String payloadJson;
        try {
            payloadJson = StringUtils.newStringUtf8(Base64.decodeBase64(parts[1]));
        } catch (NullPointerException e) {
            throw new JWTException("The UTF-8 Charset isn't initialized.", e);
        }
        payload = (JWTPayload) JWTSerializer.deserialize(JWTPayload.class, payloadJson);
    }

    /**
     * Getter for the Header part of the JWT
     *
     * @return The Header with the attributes specified in the JWT.
     */
    public JWTHeader getHeader() {
        return header;
    }

    /**
     * Getter for the Payload part of the JWT.
     *
     * @return The Payload with the attributes specified in the JWT.
     */
    public JWTPayload getPayload() {
        deserializePayload();
        return payload;
    }

    static String[] splitToken(String token) {
        // String.split drops trailing empty strings, so "a.b." yields two parts and needs the
        // repair below.
        String[] parts = token.split("\\.");
        if (parts.length == 2 && token.endsWith(".")) {
            //A token ending with a dot has an empty signature.
            parts = new String[]{parts[0], parts[1], ""};
        }
        // Extra dots, e.g. "a.b.c.d", give four parts and are rejected.
        if (parts.length != 3) {
            throw new JWTException(String.format("The token was expected to have 3 parts, but got %s.", parts.length));
        }
        return parts;
    }

}

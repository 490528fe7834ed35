/*
 * Produces and checks token signatures over the bytes of header, '.', payload. create picks the
 * subclass: an HMAC type needs a secret key, and any other type needs at least one of the private
 * and public keys. Each sign or verify call builds a new Mac or Signature from the type's JCA
 * name, so an instance keeps no state beyond its keys. Every failure, from a missing key to a JCA
 * error, surfaces as the unchecked JWTException.
 */
package com.alvitra.sef.network.http.server.authentication.jwt.algorithm;

import com.alvitra.sef.network.http.server.authentication.jwt.JWTDecodedToken;
import com.alvitra.sef.network.http.server.authentication.jwt.JWTException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;

/**
 * Signs and verifies tokens with the JDK's crypto: HMAC with a secret key, RSA and ECDSA with a
 * private key to sign and a public key to verify. The signed content is the encoded header, a dot
 * and the encoded payload.
 */
public abstract class JWTAlgorithm {

    protected final JWTAlgorithmType type;

    protected JWTAlgorithm(JWTAlgorithmType type) {
        this.type = type;
    }

    /**
     * Creates the algorithm of the type with the keys of a security key entry; keys the type
     * doesn't use may be null.
     */
    public static JWTAlgorithm create(JWTAlgorithmType type, SecretKey secretKey, PrivateKey privateKey, PublicKey publicKey) {
        // Only HMAC256, HMAC384 and HMAC512 start with HMAC; the RSA and ECDSA types fall through.
        if (type.name().startsWith("HMAC")) {
            if (secretKey == null) {
                throw new JWTException("Algorithm " + type + " requires a secret key.");
            }
            return new HmacAlgorithm(type, secretKey);
        }
        // Which key is missing is checked later: an instance built with only a public key fails
        // when sign is called, and one with only a private key fails in verify.
        if (privateKey == null && publicKey == null) {
            throw new JWTException("Algorithm " + type + " requires a private or public key.");
        }
        return new SignatureAlgorithm(type, privateKey, publicKey);
    }

    /**
     * @param header the encoded header
     * @param payload the encoded payload
     * @return the signature
     */
    public abstract byte[] sign(byte[] header, byte[] payload);

    /**
     * Throws JWTException if the signature of the token doesn't match.
     */
    public abstract void verify(JWTDecodedToken token);

    /**
     * Example: header "ab" and payload "cd" give the five bytes a, b, '.', c, d, in an array sized
     * header + 1 + payload.
     */
    protected static byte[] content(byte[] header, byte[] payload) {
        byte[] content = new byte[header.length + 1 + payload.length];
        System.arraycopy(header, 0, content, 0, header.length);
        content[header.length] = (byte) '.';
        System.arraycopy(payload, 0, content, header.length + 1, payload.length);
        return content;
    }

    protected static byte[] content(JWTDecodedToken token) {
        // The header and payload strings are turned back into UTF-8 bytes, so they must be the
        // encoded segments exactly as signed for the bytes to match.
        return content(token.getHeaderString().getBytes(StandardCharsets.UTF_8), token.getPayloadString().getBytes(StandardCharsets.UTF_8));
    }

    static class HmacAlgorithm extends JWTAlgorithm {
        private final SecretKey secretKey;

        HmacAlgorithm(JWTAlgorithmType type, SecretKey secretKey) {
            super(type);
            this.secretKey = secretKey;
        }

        @Override
        public byte[] sign(byte[] header, byte[] payload) {
            return mac(content(header, payload));
        }

        @Override
        public void verify(JWTDecodedToken token) {
            // Compared in constant time.
            if (!MessageDigest.isEqual(mac(content(token)), Base64.decodeBase64(token.getSignatureString()))) {
                // Also reached for a signature of the wrong length, since isEqual returns false
                // for arrays of different lengths.
                throw new JWTException("The token signature is invalid.");
            }
        }

        private byte[] mac(byte[] content) {
            try {
                // A new Mac per call, because Mac instances are not thread-safe and one shared
                // instance would race under concurrent calls.
                Mac mac = Mac.getInstance(type.getJcaName());
                mac.init(secretKey);
                return mac.doFinal(content);
            } catch (Exception exception) {
                throw new JWTException("Failed to compute " + type + " signature.", exception);
            }
        }
    }

    static class SignatureAlgorithm extends JWTAlgorithm {
        private final PrivateKey privateKey;
        private final PublicKey publicKey;

        SignatureAlgorithm(JWTAlgorithmType type, PrivateKey privateKey, PublicKey publicKey) {
            super(type);
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        @Override
        public byte[] sign(byte[] header, byte[] payload) {
            if (privateKey == null) {
                throw new JWTException("Algorithm " + type + " requires a private key to sign.");
            }
            try {
                Signature signature = Signature.getInstance(type.getJcaName());
                signature.initSign(privateKey);
                signature.update(content(header, payload));
                return signature.sign();
            } catch (Exception exception) {
                throw new JWTException("Failed to compute " + type + " signature.", exception);
            }
        }

        @Override
        public void verify(JWTDecodedToken token) {
            if (publicKey == null) {
                throw new JWTException("Algorithm " + type + " requires a public key to verify.");
            }
            // Declared outside the try so that the invalid-signature error below is thrown outside
            // the catch and keeps its own message.
            boolean valid;
            try {
                Signature signature = Signature.getInstance(type.getJcaName());
                signature.initVerify(publicKey);
                signature.update(content(token));
                valid = signature.verify(Base64.decodeBase64(token.getSignatureString()));
            } catch (Exception exception) {
                throw new JWTException("Failed to verify " + type + " signature.", exception);
            }
            // A well-formed but wrong signature makes verify return false; a malformed one throws
            // inside the try and gets the "Failed to verify" message instead.
            if (!valid) {
                throw new JWTException("The token signature is invalid.");
            }
        }
    }
}

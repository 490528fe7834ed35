/*
 * Turns a token string into a JWTDecodedToken and checks it. decode splits the token and parses
 * its header. verify then finds the key by the header's kid, builds the algorithm named by alg,
 * asks it to verify the token and finally parses the payload. A key provider set beforehand is
 * used; otherwise one is built from the runtime context, so one of the two setters must be called
 * first.
 */
package com.alvitra.sef.network.http.server.authentication.jwt;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.keys.SSSecurityKeyEntry;
import com.alvitra.sef.keys.SSSecurityKeyEntryProvider;
import com.alvitra.sef.network.http.server.authentication.jwt.algorithm.JWTAlgorithm;
import com.alvitra.sef.network.http.server.authentication.jwt.algorithm.JWTAlgorithmType;

public class JWTDecoder {

    private SSSecurityKeyEntryProvider ssSecurityKeyEntryProvider;
    private RuntimeContext context;

    public JWTDecoder setSSSecurityKeyEntryProvider(SSSecurityKeyEntryProvider ssSecurityKeyEntryProvider) {
        this.ssSecurityKeyEntryProvider = ssSecurityKeyEntryProvider;
        return this;
    }

    public JWTDecoder setContext(RuntimeContext context) {
        this.context = context;
        return this;
    }

    public JWTDecodedToken decode(String jwt) {
        return new JWTDecodedToken(jwt);
    }

    public void verify(JWTDecodedToken jwtDecodedToken) {

        JWTHeader header = jwtDecodedToken.getHeader();
        SSSecurityKeyEntry keyEntry = null;

        if (ssSecurityKeyEntryProvider != null) {
            keyEntry = ssSecurityKeyEntryProvider.getEntryByUUID(header.getKeyId());
        } else {
            SSSecurityKeyEntryProvider defaultEntryProvider = new SSSecurityKeyEntryProviderForJWT(context);
            keyEntry = defaultEntryProvider.getEntryByUUID(header.getKeyId());
        }
        if (keyEntry == null) {
            throw new JWTException("Invalid keyId " + header.getKeyId());
        }
        JWTAlgorithmType algotithmType = null;
        try {
            // alg is upper-cased before valueOf, so any letter case of a constant's name is
            // accepted. A null or unknown name ends in JWTException.
            algotithmType = JWTAlgorithmType.valueOf(new String(header.getAlgorithm()).toUpperCase());
        } catch (Exception e) {
            throw new JWTException("Invalid alg type " + header.getAlgorithm());
        }

        // The algorithm type comes from the token header and is combined with whichever key parts
        // the entry holds.
        JWTAlgorithm jwtAlgorithm = JWTAlgorithm.create(algotithmType, keyEntry.getSecretKey(), keyEntry.getPrivateKey(), keyEntry.getPublicKey());

        jwtAlgorithm.verify(jwtDecodedToken);

        // Deserializes the payload so that a malformed payload fails verification.
        jwtDecodedToken.getPayload();
    }

    public JWTDecodedToken decodeAndVerify(String jwt) {
        JWTDecodedToken decodedToken = decode(jwt);
        verify(decodedToken);
        return decodedToken;
    }
}

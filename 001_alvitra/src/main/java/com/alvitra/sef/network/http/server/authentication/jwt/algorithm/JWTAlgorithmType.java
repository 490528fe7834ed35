package com.alvitra.sef.network.http.server.authentication.jwt.algorithm;

import com.alvitra.sef.keys.SSSecurityKeyAlgorithm;

/**
 * Signature algorithms of the tokens, with the JCA algorithm that computes them and the security
 * key algorithm of the keys they sign with. The constant name is the token's "alg" header.
 */
public enum JWTAlgorithmType {
    HMAC256("HmacSHA256", SSSecurityKeyAlgorithm.HS256),
    HMAC384("HmacSHA384", SSSecurityKeyAlgorithm.HS384),
    HMAC512("HmacSHA512", SSSecurityKeyAlgorithm.HS512),
    RSA256("SHA256withRSA", SSSecurityKeyAlgorithm.RSA),
    RSA384("SHA384withRSA", SSSecurityKeyAlgorithm.RSA),
    RSA512("SHA512withRSA", SSSecurityKeyAlgorithm.RSA),
    // ECDSA signatures are R and S concatenated, as in JWS, rather than DER encoded.
    ECDSA256("SHA256withECDSAinP1363Format", SSSecurityKeyAlgorithm.ES256),
    ECDSA384("SHA384withECDSAinP1363Format", SSSecurityKeyAlgorithm.ES384),
    ECDSA512("SHA512withECDSAinP1363Format", SSSecurityKeyAlgorithm.ES512);

    private final String jcaName;
    private final SSSecurityKeyAlgorithm ssKeyAlgorithm;

    JWTAlgorithmType(String jcaName, SSSecurityKeyAlgorithm ssKeyAlgorithm) {
        this.jcaName = jcaName;
        this.ssKeyAlgorithm = ssKeyAlgorithm;
    }

    public String getJcaName() {
        return jcaName;
    }

    public SSSecurityKeyAlgorithm getSsKeyAlgorithm() {
        return ssKeyAlgorithm;
    }
}

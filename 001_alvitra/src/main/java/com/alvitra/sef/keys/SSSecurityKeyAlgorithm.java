/*
 * Key algorithms supported by the key code, each carrying the string name that getName returns.
 */
package com.alvitra.sef.keys;

public enum SSSecurityKeyAlgorithm {

    RSA("RSA"),
    ES256("ES256"), //SHA256withECDSA
    ES384("ES384"), //SHA384withECDSA
    ES512("ES512"), //SHA512withECDSA
    HS256("HS256"), //HmacSha256
    HS384("HS384"), //HmacSha384
    HS512("HS512");  //HmacSha512

    /**
     * The generator passes the RSA name directly to KeyPairGenerator.getInstance.
     */
    private String name;

    SSSecurityKeyAlgorithm(String name) {
        this.name = name;
    };

    public String getName() {
        return this.name;
    }
}

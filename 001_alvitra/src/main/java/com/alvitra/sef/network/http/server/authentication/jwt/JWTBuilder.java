/*
 * Creates signed compact tokens. A caller sets the algorithm type, key name, payload and runtime
 * context, then buildToken resolves the key by name, checks that the session's user may use it,
 * writes a header carrying the key's UUID and signs the encoded header and payload. The decoder
 * finds the same key again through that UUID. The payload object is changed in place, because its
 * issuer is overwritten with the session user. A main method generates keys for each key
 * algorithm, round-trips their encodings, and builds and verifies one token per matching JWT
 * algorithm.
 */
package com.alvitra.sef.network.http.server.authentication.jwt;

import com.alvitra.ds.session.Session;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.keys.SSSecurityKeyAlgorithm;
import com.alvitra.sef.keys.SSSecurityKeyEntry;
import com.alvitra.sef.keys.SSSecurityKeyEntryProvider;
import com.alvitra.sef.keys.SSSecurityKeyException;
import com.alvitra.sef.keys.SSSecurityKeyGenerator;
import com.alvitra.sef.network.http.server.authentication.jwt.algorithm.JWTAlgorithm;
import com.alvitra.sef.network.http.server.authentication.jwt.algorithm.JWTAlgorithmType;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.MFSession;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;

public class JWTBuilder {

    private JWTAlgorithmType jwtAlgorithmType;
    private String keyName;
    /**
     * Optional; when null, buildTokenInternal makes a default provider from context on each call.
     */
    private SSSecurityKeyEntryProvider securityKeyEntryProvider;
    private JWTPayload payload;
    /**
     * The public buildToken methods need this both for the default key provider and for looking up
     * the issuer user.
     */
    private RuntimeContext context;

    /**
     * Package-private: code outside this package gets instances through JWT.builder().
     */
    JWTBuilder() {
    }

    public JWTAlgorithmType getJwtAlgorithmType() {
        return jwtAlgorithmType;
    }

    public JWTBuilder setJwtAlgorithmType(JWTAlgorithmType jwtAlgorithmType) {
        this.jwtAlgorithmType = jwtAlgorithmType;
        return this;
    }

    public JWTBuilder setSecurityKeyEntryProvider(SSSecurityKeyEntryProvider securityKeyEntryProvider) {
        this.securityKeyEntryProvider = securityKeyEntryProvider;
        return this;
    }

    public String getKeyName() {
        return keyName;
    }

    public JWTBuilder setKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    public JWTPayload getPayload() {
        return payload;
    }

    public JWTBuilder setPayload(JWTPayload payload) {
        this.payload = payload;
        return this;
    }

    /**
     * Both overloads take the issuer from the session and always run the user and key visibility
     * checks. setContext, setJwtAlgorithmType and setPayload must all come first, since each is
     * dereferenced.
     */
    public String buildToken(MFSession session) {
        return buildTokenInternal(session.getOwnerName(), true);
    }

    public String buildToken(Session session) {
        return buildTokenInternal(session.getUsername(), true);
    }

    private String buildTokenInternal(String userName, boolean checkCurrentUser) {

        SSSecurityKeyEntry keyEntry = null;
        // A provider set through setSecurityKeyEntryProvider wins; otherwise one is built from
        // context.
        if (securityKeyEntryProvider == null) {
            SSSecurityKeyEntryProvider defaultEntryProvider = new SSSecurityKeyEntryProviderForJWT(context);
            keyEntry = defaultEntryProvider.getEntryByName(keyName);
        } else {
            keyEntry = securityKeyEntryProvider.getEntryByName(keyName);
        }

        // The key is looked up before the payload is touched, so a missing key leaves the
        // payload's issuer unchanged.
        if (keyEntry == null) {
            throw new JWTException("Security Key with specified name not found.");
        }

        // Replaces any issuer the payload already had. This modifies the very object passed to
        // setPayload.
        payload.setIssuer(userName);

        // Administrators may sign with any key. Other users may sign only with a public key or a
        // key whose owner name equals theirs, ignoring case. Example: 'bob' may use a private key
        // owned by 'BOB' but not one owned by 'alice'. A SecurityManagerException from the lookup
        // becomes a JWTException.
        if (checkCurrentUser) {
            try {
                User user = context.getSecurityManager().lookupUser(payload.getIssuer());
                if (user == null) {
                    throw new JWTException("Specified Issuer user doesn't exist.");
                }
                if (user != null) {
                    if (!user.isAdministrator()) {
                        if (!keyEntry.isPublic() && !keyEntry.getOwnerName().equalsIgnoreCase(payload.getIssuer())) {
                            throw new JWTException("Specified security key is not visible by current user.");
                        }
                    }
                }
            } catch (SecurityManagerException e) {
                throw new JWTException("Failed to get user.", e);
            }

        }

        // The JWT type must map to exactly the entry's key algorithm. Otherwise an
        // SSSecurityKeyException is thrown before anything is signed.
        if (jwtAlgorithmType.getSsKeyAlgorithm() != keyEntry.getAlgorithm()) {
            throw new SSSecurityKeyException("Incompatible JWT and Security Key algorithm: "
                    + jwtAlgorithmType.toString() + " and " + keyEntry.getAlgorithm().toString());
        }
        // alg holds the enum's toString and kid the key UUID. JWTDecoder upper-cases alg for
        // JWTAlgorithmType.valueOf and resolves kid with getEntryByUUID, so both must keep these
        // forms for the token to verify.
        JWTHeader header = new JWTHeader().setAlgorithm(jwtAlgorithmType.toString()).setKeyId(keyEntry.getUUID()).setType("JWT");

        String headerJson = JWTSerializer.serialize(header);
        String payloadJson = JWTSerializer.serialize(payload);
        // URL-safe Base64 without padding. The signature covers the UTF-8 bytes of these encoded
        // strings, not the raw JSON.
        String headerBase64 = Base64.encodeBase64URLSafeString(headerJson.getBytes(StandardCharsets.UTF_8));
        String payloadBase64 = Base64.encodeBase64URLSafeString(payloadJson.getBytes(StandardCharsets.UTF_8));
        // The entry's secret, private and public keys are all passed; JWTAlgorithm.create decides
        // which ones the chosen type uses.
        JWTAlgorithm jwtAlgorithm = JWTAlgorithm.create(jwtAlgorithmType, keyEntry.getSecretKey(), keyEntry.getPrivateKey(), keyEntry.getPublicKey());
        byte[] macBytes = jwtAlgorithm.sign(headerBase64.getBytes(StandardCharsets.UTF_8), payloadBase64.getBytes(StandardCharsets.UTF_8));
        String signatureBase64 = Base64.encodeBase64URLSafeString(macBytes);

        // Yields header.payload.signature, the three dot-separated parts that
        // JWTDecodedToken.splitToken requires.
        return String.format("%s.%s.%s", headerBase64, payloadBase64, signatureBase64);
    }

    public JWTBuilder setContext(RuntimeContext context) {
        this.context = context;
        return this;
    }

    /**
     * Self-check run as a program over three key-pair algorithms and three secret-key algorithms.
     * It throws RuntimeException on the first mismatch.
     */
    public static void main(String[] args) {
        checkPrivatePublic(SSSecurityKeyAlgorithm.RSA);
        checkPrivatePublic(SSSecurityKeyAlgorithm.ES256);
        checkPrivatePublic(SSSecurityKeyAlgorithm.ES384);
        checkPrivatePublic(SSSecurityKeyAlgorithm.ES512);
        checkSecretKey(SSSecurityKeyAlgorithm.HS256);
        checkSecretKey(SSSecurityKeyAlgorithm.HS384);
        checkSecretKey(SSSecurityKeyAlgorithm.HS512);
    }

    /**
     * Generates a public key-pair entry and rebuilds a second entry from the encoded private and
     * public bytes with createFrom. Both keys must compare equal before tokens are tried with the
     * original entry.
     */
    private static void checkPrivatePublic(SSSecurityKeyAlgorithm securityKeyAlgorithm) {
        SSSecurityKeyEntry rs256 = SSSecurityKeyGenerator.algorithm(securityKeyAlgorithm).setPublic(true).generate();
        System.out.println("=========== " + securityKeyAlgorithm.getName() + " ===============");
        System.out.println("Private Key");
        System.out.println(rs256.getPrivateKey().getAlgorithm());
        System.out.println(rs256.getPrivateKey().getFormat());
        System.out.println("Public Key");
        System.out.println(rs256.getPublicKey().getAlgorithm());
        System.out.println(rs256.getPublicKey().getFormat());
        byte[] priveteKey = rs256.getPrivateKey().getEncoded();
        byte[] publickKey = rs256.getPublicKey().getEncoded();
        System.out.println(" ---- ");
        SSSecurityKeyEntry rs2562 = SSSecurityKeyGenerator.algorithm(securityKeyAlgorithm).createFrom(null, priveteKey, publickKey);
        System.out.println("Private Key");
        System.out.println(rs2562.getPrivateKey().getAlgorithm());
        System.out.println(rs2562.getPrivateKey().getFormat());
        System.out.println("Public Key");
        System.out.println(rs2562.getPublicKey().getAlgorithm());
        System.out.println(rs2562.getPublicKey().getFormat());

        if (!rs256.getPrivateKey().equals(rs2562.getPrivateKey())) {
            throw new RuntimeException("Privtae keys not the same.");
        }
        if (!rs256.getPublicKey().equals(rs2562.getPublicKey())) {
            throw new RuntimeException("Public keys not the same.");
        }

        checkJWT(securityKeyAlgorithm, rs256);

    }

    /**
     * Same round trip for a single secret key: encode, rebuild with createFrom, require equality,
     * then try tokens.
     */
    private static void checkSecretKey(SSSecurityKeyAlgorithm securityKeyAlgorithm) {
        SSSecurityKeyEntry rs256 = SSSecurityKeyGenerator.algorithm(securityKeyAlgorithm).generate();
        System.out.println("=========== " + securityKeyAlgorithm.getName() + " ===============");
        System.out.println("Secret Key");
        System.out.println(rs256.getSecretKey().getAlgorithm());
        System.out.println(rs256.getSecretKey().getFormat());
        System.out.println(com.alvitra.lib.utils.Base64.encodeBytes(rs256.getSecretKey().getEncoded()));
        byte[] secredKey = rs256.getSecretKey().getEncoded();
        System.out.println(" ---- ");
        SSSecurityKeyEntry rs2562 = SSSecurityKeyGenerator.algorithm(securityKeyAlgorithm).createFrom(secredKey, null,null);
        System.out.println("Secret Key");
        System.out.println(rs2562.getSecretKey().getAlgorithm());
        System.out.println(rs2562.getSecretKey().getFormat());
        System.out.println(com.alvitra.lib.utils.Base64.encodeBytes(rs2562.getSecretKey().getEncoded()));

        if (!rs256.getSecretKey().equals(rs2562.getSecretKey())) {
            throw new RuntimeException("Secret keys not the same.");
        }
        checkJWT(securityKeyAlgorithm, rs256);
    }

    /**
     * Builds a provider that knows only sskey, matching names or UUIDs with Objects.equals, so
     * null matches null. For each JWT type bound to the key algorithm, it builds a token and
     * decodes and verifies it through that same provider.
     */
    private static void checkJWT(SSSecurityKeyAlgorithm securityKeyAlgorithm, SSSecurityKeyEntry sskey) {

        SSSecurityKeyEntryProvider ssSecurityKeyEntryProvider = new SSSecurityKeyEntryProvider() {
            @Override
            public SSSecurityKeyEntry getEntryByName(String s) {
                if (Objects.equals(sskey.getName(), s)) {
                    return sskey;
                }
                return null;
            }

            @Override
            public SSSecurityKeyEntry getEntryByUUID(String s) {
                if (Objects.equals(sskey.getUUID(), s)) {
                    return sskey;
                }
                return null;
            }
        };

        List<JWTAlgorithmType> suitableJwtAlgTypees = SSKeyAlgorithmToJWTAlg(securityKeyAlgorithm);
        for (JWTAlgorithmType jwtAlgorithmType : suitableJwtAlgTypees) {
            System.out.println(" ---- " + jwtAlgorithmType + " --------");
            JWTAlgorithm.create(jwtAlgorithmType, sskey.getSecretKey(), sskey.getPrivateKey(), sskey.getPublicKey());
            // Passing false skips the user lookup, so no context is needed here. The issuer set on
            // the payload is overwritten with the same value.
            String jwt = JWT.builder().setJwtAlgorithmType(jwtAlgorithmType).setSecurityKeyEntryProvider(ssSecurityKeyEntryProvider).setPayload(new JWTPayload().setIssuer("admin")).buildTokenInternal("admin", false);
            System.out.println(jwt);


            // The decoder finds the key by the kid UUID that the builder wrote.
            JWTDecodedToken jwtDecodedToken = JWT.decoder().setSSSecurityKeyEntryProvider(ssSecurityKeyEntryProvider).decodeAndVerify(jwt);
            System.out.println(jwtDecodedToken.getPayload().getIssuer());
        }
    }

    /**
     * Returns every JWTAlgorithmType whose key algorithm is the given one, in enum declaration
     * order. An empty list means checkJWT tests no tokens.
     */
    private static List<JWTAlgorithmType> SSKeyAlgorithmToJWTAlg(SSSecurityKeyAlgorithm securityKeyAlgorithm) {
        return Arrays.stream(JWTAlgorithmType.values()).filter(jwtAlgorithmType -> jwtAlgorithmType.getSsKeyAlgorithm() == securityKeyAlgorithm).collect(Collectors.toList());
    }
}

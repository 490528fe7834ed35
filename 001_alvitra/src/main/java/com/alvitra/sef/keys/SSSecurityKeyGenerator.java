/*
 * Builds key entries for one algorithm with a fluent builder. algorithm() creates the builder and
 * the setters record name, UUID, creation time, owner and visibility. Then generate() makes fresh
 * keys, or createFrom() rebuilds keys from encoded bytes. Both wrap the result in an
 * SSSecurityKeyEntryImpl and fill in a random UUID when none was set. Checked JCA errors are
 * rethrown as unchecked SSSecurityKeyException.
 */
package com.alvitra.sef.keys;

import com.alvitra.lib.utils.Utils;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SSSecurityKeyGenerator {

    /**
     * The algorithm is fixed for the builder's life, and each setter returns the same builder so
     * that calls can be chained.
     */
    public static SSSecurityKeyGenerator algorithm(SSSecurityKeyAlgorithm algorithm) {
        return new SSSecurityKeyGenerator(algorithm);
    }

    private SSSecurityKeyAlgorithm algorithm;
    private String name;
    private String uuid;
    private long createdAt;
    private String ownerName;
    /**
     * Entries are private unless setPublic(true) is called.
     */
    private boolean isPublic = false;

    private SSSecurityKeyGenerator(SSSecurityKeyAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    public SSSecurityKeyGenerator setName(String name) {
        this.name = name;
        return this;
    }

    public SSSecurityKeyGenerator setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    /**
     * generate ignores this value and stamps System.currentTimeMillis instead. Only createFrom
     * reads it, and it is 0 when never set.
     */
    public SSSecurityKeyGenerator setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public SSSecurityKeyGenerator setOwnerName(String ownerName) {
        this.ownerName = ownerName;
        return this;
    }

    public SSSecurityKeyGenerator setPublic(boolean b) {
        this.isPublic = b;
        return this;
    }

    /**
     * Asymmetric algorithms configure a KeyPairGenerator and leave the secret key null, while HMAC
     * algorithms create the secret key directly and leave gen null. The pair is generated after
     * the switch only when gen was set, so an entry holds either a key pair or a secret key, never
     * both.
     */
    public SSSecurityKeyEntry generate() {
        SecretKey secretKey = null;
        PrivateKey privateKey = null;
        PublicKey publicKey = null;

        KeyPairGenerator gen = null;
        try {
            switch (algorithm) {
                case RSA:
                    gen = KeyPairGenerator.getInstance(algorithm.getName());
                    // RSA keys are 2048 bits. The EC cases choose a named curve per algorithm, and
                    // ES512 uses the 521-bit curve.
                    gen.initialize(2048);
                    break;
                case ES256:
                    gen = KeyPairGenerator.getInstance("EC");
                    gen.initialize(new ECGenParameterSpec("secp256r1"));
                    break;
                case ES384:
                    gen = KeyPairGenerator.getInstance("EC");
                    gen.initialize(new ECGenParameterSpec("secp384r1"));
                    break;
                case ES512:
                    gen = KeyPairGenerator.getInstance("EC");
                    gen.initialize(new ECGenParameterSpec("secp521r1"));
                    break;
                case HS256:
                    secretKey = KeyGenerator.getInstance("HmacSha256").generateKey();
                    break;
                case HS384:
                    secretKey = KeyGenerator.getInstance("HmacSha384").generateKey();
                    break;
                case HS512:
                    secretKey = KeyGenerator.getInstance("HmacSha512").generateKey();
                    break;
            }
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException exc) {
            throw new SSSecurityKeyException(Utils.formatExceptionWithUnrepeatedCauses(exc), exc);
        }

        if (gen != null) {
            KeyPair keyPair = gen.generateKeyPair();
            privateKey = keyPair.getPrivate();
            publicKey = keyPair.getPublic();
        }

        SSSecurityKeyEntry tke = new SSSecurityKeyEntryImpl(
                this.algorithm,
                this.name,
                this.uuid != null ? this.uuid : UUID.randomUUID().toString(),
                System.currentTimeMillis(),
                this.ownerName,
                this.isPublic,
                secretKey,
                privateKey,
                publicKey
        );
        return tke;
    }

    /**
     * For RSA and EC, expects PKCS#8 private key bytes and X.509 public key bytes and decodes
     * both. For HMAC it wraps the raw secret bytes, and it never reads arrays the algorithm does
     * not use. Example: HS256 with a 32-byte array yields a SecretKeySpec over all 32 bytes and
     * null private and public keys.
     */
    public SSSecurityKeyEntry createFrom(byte[] secretKeyBytes, byte[] privateKeyBytes, byte[] publicKeyBytes) {
        SecretKey secretKey = null;
        PrivateKey privateKey = null;
        PublicKey publicKey = null;

        KeyFactory keyFactory = null;
        try {
            switch (algorithm) {
                case RSA:
                    keyFactory = KeyFactory.getInstance("RSA");
                    break;
                case ES256:
                case ES384:
                case ES512:
                    keyFactory = KeyFactory.getInstance("EC");
                    break;
                case HS256:
                    secretKey = new SecretKeySpec(secretKeyBytes, 0, secretKeyBytes.length, "HmacSha256");
                    break;
                case HS384:
                    secretKey = new SecretKeySpec(secretKeyBytes, 0, secretKeyBytes.length, "HmacSha384");
                    break;
                case HS512:
                    secretKey = new SecretKeySpec(secretKeyBytes, 0, secretKeyBytes.length, "HmacSha512");
                    break;
            }
            if (keyFactory != null) {
                privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
                publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicKeyBytes));
            }
        } catch (NoSuchAlgorithmException | InvalidKeySpecException exc) {
            throw new SSSecurityKeyException(Utils.formatExceptionWithUnrepeatedCauses(exc), exc);
        }

        // Unlike generate, this keeps the creation time set on the builder, so a restored entry
        // carries its recorded timestamp.
        SSSecurityKeyEntry tke = new SSSecurityKeyEntryImpl(
                this.algorithm,
                this.name,
                this.uuid != null ? this.uuid : UUID.randomUUID().toString(),
                this.createdAt,
                this.ownerName,
                this.isPublic,
                secretKey,
                privateKey,
                publicKey
        );
        return tke;
    }
}

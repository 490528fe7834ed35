/*
 * Holds one key entry's metadata and keys exactly as the constructor receives them. The
 * constructor never sets the presence flags, so they start false and are set only by
 * copyWithoutKeys. The isXxxPresent methods therefore report true either when the key object
 * itself is held or when a stripped copy remembers that its source held one.
 */
package com.alvitra.sef.keys;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public class SSSecurityKeyEntryImpl implements SSSecurityKeyEntry {

    private SSSecurityKeyAlgorithm algorithm;
    private String name;
    private String uuid;
    private long createdAt;
    private String ownerName;
    private boolean isPublic;
    private SecretKey secretKey;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /**
     * Set only on copies made by copyWithoutKeys, where the key fields are null but callers still
     * need to know which keys existed.
     */
    private boolean isSecretKeyPresent;
    private boolean isPrivateKeyPresent;
    private boolean isPublicKeyPresent;

    public SSSecurityKeyEntryImpl(SSSecurityKeyAlgorithm algorithm, String name, String uuid,
                                  long createdAt, String ownerName, boolean isPublic,
                                  SecretKey secretKey, PrivateKey privateKey, PublicKey publicKey) {
        this.algorithm = algorithm;
        this.name = name;
        this.uuid = uuid;
        this.createdAt = createdAt;
        this.ownerName = ownerName;
        this.isPublic = isPublic;
        this.secretKey = secretKey;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public SSSecurityKeyAlgorithm getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getUUID() {
        return this.uuid;
    }

    @Override
    public long getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public String getOwnerName() {
        return this.ownerName;
    }

    @Override
    public boolean isPublic() {
        return this.isPublic;
    }

    @Override
    public SecretKey getSecretKey() {
        return this.secretKey;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * True for an original entry holding a secret key, or for a stripped copy whose source held
     * one.
     */
    @Override
    public boolean isSecretKeyPresent() {
        return secretKey != null || isSecretKeyPresent;
    }

    @Override
    public boolean isPrivateKeyPresent() {
        return privateKey != null || isPrivateKeyPresent;
    }

    @Override
    public boolean isPublicKeyPresent() {
        return publicKey != null || isPublicKeyPresent;
    }

    /**
     * Example: for an RSA entry with a private and a public key, the copy ends with all three key
     * fields null, isPrivateKeyPresent and isPublicKeyPresent true and isSecretKeyPresent false,
     * keeping the same name, UUID, owner, time and visibility.
     */
    @Override
    public SSSecurityKeyEntry copyWithoutKeys() {
        //calls all-parameter constructor which sets keys anyway so we use them for informative fields only
        SSSecurityKeyEntryImpl copy = new SSSecurityKeyEntryImpl(this.algorithm, this.name, this.uuid,
                this.createdAt, this.ownerName, this.isPublic, this.secretKey, this.privateKey, this.publicKey);
        //and then remember which keys are present
        copy.isSecretKeyPresent = copy.secretKey != null;
        copy.isPrivateKeyPresent = copy.privateKey != null;
        copy.isPublicKeyPresent = copy.publicKey != null;
        //and then nullify keys
        copy.secretKey = null;
        copy.privateKey = null;
        copy.publicKey = null;
        return copy;
    }
}

/*
 * Read-only view of a key entry: descriptive fields, up to three key objects, presence flags and
 * copyWithoutKeys for producing a copy with the keys stripped.
 */
package com.alvitra.sef.keys;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public interface SSSecurityKeyEntry {

    SSSecurityKeyAlgorithm getAlgorithm();

    String getName();

    String getUUID();

    String getOwnerName();

    long getCreatedAt();

    boolean isPublic();

    SecretKey getSecretKey();

    PrivateKey getPrivateKey();

    PublicKey getPublicKey();

    boolean isSecretKeyPresent();

    boolean isPrivateKeyPresent();

    boolean isPublicKeyPresent();

    SSSecurityKeyEntry copyWithoutKeys();
}

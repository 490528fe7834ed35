package com.alvitra.ds.persist;

import org.hsqldb.lib.StringConverter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;

/**
 * Encrypts and decrypts row images and log lines of a dataspace store opened with a crypt_key.
 * The key is given as a hexadecimal string; the cipher defaults to AES.
 */
public class Crypto {

    final SecretKeySpec key;
    final Cipher        outCipher;
    final Cipher        inCipher;

    /**
     * @param keyString hexadecimal key
     * @param cipherName cipher name, for example AES or Blowfish; null for AES
     * @param provider   security provider name, or null for the default provider
     */
    public Crypto(String keyString, String cipherName, String provider) {

        if (cipherName == null || cipherName.length() == 0) {
            cipherName = "AES";
        }

        try {
            byte[] encodedKey = StringConverter.hexStringToByteArray(keyString);

            key = new SecretKeySpec(encodedKey, cipherName);

            if (provider == null || provider.length() == 0) {
                outCipher = Cipher.getInstance(cipherName);
                inCipher  = Cipher.getInstance(cipherName);
            } else {
                outCipher = Cipher.getInstance(cipherName, provider);
                inCipher  = Cipher.getInstance(cipherName, provider);
            }

            outCipher.init(Cipher.ENCRYPT_MODE, key);
            inCipher.init(Cipher.DECRYPT_MODE, key);
        } catch (IOException e) {
            throw com.alvitra.ds.error.Error.error(e, 452, 0, new Object[] {
                e.toString(), "crypt_key"
            });
        } catch (java.security.GeneralSecurityException e) {
            throw com.alvitra.ds.error.Error.error(5556, "crypt_key or crypt_type: " + e.getMessage());
        }
    }

    /**
     * Encrypts length bytes of source at sourceOffset into dest at destOffset.
     *
     * @return the number of bytes written to dest
     */
    public synchronized int encode(byte[] source, int sourceOffset, int length, byte[] dest,
                                   int destOffset) {

        try {
            return outCipher.doFinal(source, sourceOffset, length, dest, destOffset);
        } catch (java.security.GeneralSecurityException e) {
            throw com.alvitra.ds.error.Error.error(e, 452, 0, new Object[] {
                e.toString(), "encode"
            });
        }
    }

    /**
     * Decrypts length bytes of source at sourceOffset into dest at destOffset.
     *
     * @return the number of bytes written to dest
     */
    public synchronized int decode(byte[] source, int sourceOffset, int length, byte[] dest,
                                   int destOffset) {

        try {
            return inCipher.doFinal(source, sourceOffset, length, dest, destOffset);
        } catch (java.security.GeneralSecurityException e) {
            throw com.alvitra.ds.error.Error.error(e, 452, 0, new Object[] {
                e.toString(), "decode"
            });
        }
    }

    /**
     * The size of the encrypted image of length bytes.
     */
    public synchronized int getEncodedSize(int length) {
        return outCipher.getOutputSize(length);
    }

    public byte[] encode(byte[] source) {

        byte[] dest  = new byte[getEncodedSize(source.length)];
        int    count = encode(source, 0, source.length, dest, 0);

        return count == dest.length ? dest
                                    : java.util.Arrays.copyOf(dest, count);
    }

    public byte[] decode(byte[] source) {

        byte[] dest  = new byte[source.length];
        int    count = decode(source, 0, source.length, dest, 0);

        return java.util.Arrays.copyOf(dest, count);
    }
}

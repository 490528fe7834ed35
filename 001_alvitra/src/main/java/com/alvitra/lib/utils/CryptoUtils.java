/*
 * Wraps JCE ciphers and digests: AES encryption and decryption of byte arrays and streams, secret
 * key generation, and SHA-256 or named-algorithm hashing of bytes, streams and files. The stream
 * wrappers return the caller's stream unchanged when no cipher is given. The HashCalculator types
 * let the hash of a file or of an open random-access file be computed on demand.
 */
package com.alvitra.lib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto Utilities
 */
public class CryptoUtils extends Utils
{
    public static OutputStream encryptOutputStream(final OutputStream stream, final Key key)
    throws GeneralSecurityException
    {
        // AES is requested without mode or padding, so the provider's default AES transformation
        // applies, and the decrypting side uses the same default.
        return encryptOutputStream(stream, Cipher.getInstance("AES"), key);
    }

    public static OutputStream encryptOutputStream(final OutputStream stream, final Cipher cipher, final Key key)
    throws InvalidKeyException
    {
        // A null cipher passes the stream through unencrypted; otherwise the cipher is initialised
        // here, which replaces any earlier state of that Cipher instance.
        if (cipher != null)
        {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return new CipherOutputStream(stream, cipher);
        }
        return stream;
    }

    /**
     * Wraps the input stream for decryption with a fresh default AES cipher by delegating to
     * decryptInputStream.
     */
    public static InputStream decryptOutputStream(final InputStream stream, final Key key)
    throws GeneralSecurityException
    {
        return decryptInputStream(stream, Cipher.getInstance("AES"), key);
    }

    public static InputStream decryptInputStream(final InputStream stream, final Cipher cipher, final Key key)
    throws InvalidKeyException
    {
        if (cipher != null)
        {
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new CipherInputStream(stream, cipher);
        }
        return stream;
    }

    /**
     * The raw bytes become the AES key directly, so their length must be a valid AES key size such
     * as 16, 24 or 32 bytes, otherwise init throws InvalidKeyException.
     */
    public static byte[] encrypt(final byte[] data, final byte[] key)
    throws GeneralSecurityException
    {
        return encrypt(data, new SecretKeySpec(key, "AES"));
    }

    public static byte[] encrypt(final byte[] data, final Key key)
    throws GeneralSecurityException
    {
        // A new Cipher is created per call, so calls share no cipher state; doFinal processes the
        // whole array in one step.
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(final byte[] data, final byte[] key)
    throws GeneralSecurityException
    {
        return decrypt(data, new SecretKeySpec(key, "AES"));
    }

    public static byte[] decrypt(final byte[] data, final Key key)
    throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * bitSize goes to KeyGenerator.init, so it must be a size the named algorithm accepts, for
     * example 128 or 256 for AES.
     */
    public static SecretKey generateSecretKey(String secretKeyAlgorithm, int bitSize)
    throws NoSuchAlgorithmException
    {
        final KeyGenerator generator = KeyGenerator.getInstance(secretKeyAlgorithm);
        generator.init(bitSize);
        return generator.generateKey();
    }

    public static byte[] calcSha256Hash(final byte[] data)
    throws NoSuchAlgorithmException
    {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        digest.update(data);
        return digest.digest();
    }

    /**
     * Returned freshly reset so the caller can feed it in pieces and call digest at the end.
     */
    public static MessageDigest createSha256Digest()
    throws NoSuchAlgorithmException
    {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest;
    }

    public static byte[] calcSha256Hash(final InputStream is)
    throws NoSuchAlgorithmException, IOException
    {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        final byte[] buffer = new byte[CALC_BUF_SIZE];
        
        // Reads in CALC_BUF_SIZE chunks until read returns zero or end of stream; the stream is
        // not closed here.
        for (int sizeRead = is.read(buffer); sizeRead > 0; sizeRead = is.read(buffer))
            digest.update(buffer, 0, sizeRead);
        
        return digest.digest();
    }

    public static interface HashCalculator
    {
        public byte[] calculateHash() throws IOException, NoSuchAlgorithmException;
    }

    public static class Sha256FileHashCalculator implements HashCalculator
    {
        private File file;

        public Sha256FileHashCalculator(final File file){this.file = file;}

        public byte[] calculateHash()
        throws IOException, NoSuchAlgorithmException
        {
            // The file is opened on each call and closed in the finally block even when hashing
            // fails.
            final InputStream is = new FileInputStream(file);
            try
            {
                return calcSha256Hash(is);
            }
            finally
            {
                is.close();
            }
        }
    }

    public static class Sha256RandomAccessFileHashCalculator implements HashCalculator
    {
        private RandomAccessFile file;

        public Sha256RandomAccessFileHashCalculator(final RandomAccessFile file){this.file = file;}

        public byte[] calculateHash()
        throws IOException, NoSuchAlgorithmException
        {
            // the stream is left open, the underlying file stays with the caller
            final InputStream is = new RandomAccessFileInputStream(file);

            //noinspection UnnecessaryLocalVariable
            byte[] hash = calcSha256Hash(is);

            return hash;
        }
    }

    public static String calculateDigest(final byte[] data, final String algorithm)
    throws NoSuchAlgorithmException
    {
        final MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        // The digest bytes are returned as hex text through bytesToHex.
        return bytesToHex(messageDigest.digest(data));
    }

    /**
     * Hashes the default-charset bytes of ip followed by instanceName; a null part adds nothing,
     * and if both are null or empty the result is null without hashing.
     */
    public static String calculateDigest(final String ip, final String instanceName, final String algorithm)
    throws NoSuchAlgorithmException
    {
        byte[] ipBytes = ip != null? ip.getBytes() : null;
        byte[] instanceNameBytes = instanceName != null? instanceName.getBytes() : null;
        final int dataLength = (ipBytes != null? ipBytes.length : 0) + (instanceNameBytes != null? instanceNameBytes.length : 0);
        byte[] data = dataLength != 0? new byte[dataLength] : null;
        if (ipBytes != null) System.arraycopy(ipBytes, 0, data, 0, ipBytes.length);
        // Example: a 7-byte ip and a 3-byte name give a 10-byte array, with the name copied from
        // offset 7.
        if (instanceNameBytes != null)
            System.arraycopy(instanceNameBytes, 0, data, ipBytes != null? ipBytes.length : 0, instanceNameBytes.length);
        return data != null? calculateDigest(data, algorithm) : null;
    }

    /**
     * 256 KiB read buffer for stream hashing.
     */
    private static final int CALC_BUF_SIZE = 0x40000;
}

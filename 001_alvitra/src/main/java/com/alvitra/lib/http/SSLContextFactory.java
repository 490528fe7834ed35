package com.alvitra.lib.http;

import com.alvitra.Trace;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL Context Factory.
 */
@SuppressWarnings({"NullableProblems", "ConstantConditions"})
public class SSLContextFactory {

    /** Default certificate factory */
    static final public String CERTIFICATE_FACTORY_DEFAULT = "X.509";

    /** Default key store type is Java KeyStore (JKS) */
    static final public String KEYSTORE_TYPE_DEFAULT = "JKS";

    /** SunX509 KeyManager algorithm type . */
    static final public String KEYMANAGER_ALGORITHM_DEFAULT = "SunX509";

    /** PKI TrustManager algorithm type. */
    static final public String TRUSTMANAGER_ALGORITHM_DEFAULT = "PKIX";

    /** TLS SSLContext Protocol type */
    protected String protocol = "TLS";

    /** Array of {@link KeyManager}s that determines which certificates this Factory can presented */
    protected KeyManager[] keymanagers = null;
    /** SecureRandom : Secure random number generator (RNG). */
    protected SecureRandom random = new SecureRandom();

    /** Aggregated X509TrustManager array. */
    protected X509TrustManagersChain x509TrustManagersChain = null;

    /** X509TrustManager chain. */
    static class X509TrustManagersChain implements X509TrustManager {

        /** Array of TrustManagers. */
        protected X509TrustManager[] trustmanagers = null;

        /**
         * Add TrustManagers from the specified array to the chain.
         * @param trustmanagers X509TrustManager array to be added to the chain.
         */
        public void addTrustManagers(X509TrustManager[] trustmanagers) {
            this.trustmanagers = mergeArrays(this.trustmanagers,trustmanagers);
        }

        /**
         * Add specified X509TrustManager to the chain.
         *
         * @param trustmanager Xx509TrustManager to be added to the chain.
         */
        public void addTrustManager(X509TrustManager trustmanager) {
            trustmanagers = mergeArrays(trustmanagers,new X509TrustManager[] {trustmanager});
        }

        /**
         * Accepts the chain if any of the trust managers accepts it; otherwise rethrows the error of the last one.
         * @param chain certificate chain
         * @param  authType authentication type
         * @throws  CertificateException if no trust manager accepts the chain
         */
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            for (int i = 0; i < trustmanagers.length; i++) {
                try {
                    trustmanagers[i].checkClientTrusted(chain,authType);
                    return;
                } catch (CertificateException e) {
                    if (i != trustmanagers.length-1) continue;
                    throw e;
                }
            }
        }

        /**
         * Accepts the chain if any of the trust managers accepts it; otherwise rethrows the error of the last one.
         * @param chain certificate chain
         * @param authType authentication type
         * @throws CertificateException if no trust manager accepts the chain
         */
        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            for (int i = 0; i < trustmanagers.length; i++) {
                try {
                    trustmanagers[i].checkServerTrusted(chain,authType);
                    return;
                } catch (CertificateException e) {
                    if (i != trustmanagers.length-1) continue;
                    throw e;
                }
            }
        }

        /**
         * @return accepted issuers of all trust managers in the chain
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            X509Certificate[] ret = null;
            for (X509TrustManager trustmanager : trustmanagers) {
                ret = mergeArrays(ret, trustmanager.getAcceptedIssuers());
            }
            return ret;
        }
    }

    /**
     * Create SSL Context.
     *
     * @return SSLContext
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyManagementException KeyManagementException
     */
    public SSLContext createSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        // Initialize the SSLContext to work with our key managers.
        SSLContext sslcontext = SSLContext.getInstance(protocol);
        sslcontext.init(keymanagers,
                (x509TrustManagersChain!=null?new TrustManager[] {x509TrustManagersChain}:null), random);
        return sslcontext;
    }

    /**
     * Set protocol to be used to generate SSLContext.
     *       (default TLS)
     * @param protocol Protocol
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Set SecureRandom object to be used to generate SSLContext.
     *       (default new SecureRandom)
     * @param random SecureRandom : Secure random number generator (RNG)
     */
    public void setRandom(SecureRandom random) {
        this.random = random;
    }

    /** Set pair of cert/key Java KeyStore file (will be used to generate KeyManagers array)
     * @param keyStoreFile cert/key Java KeyStore file
     * @param password keyStore password
     * @throws Exception Exception
     */
    public void setKeyStore(String keyStoreFile, String password) throws Exception {
        keymanagers = createKeyManagers(readKeyStore(keyStoreFile,password),password);
    }

    /** Set pair of cert/key Java KeyStore file (will be used to generate KeyManagers array)
     * @param keyStoreFile cert/key Java KeyStore file
     * @param password keyStore password
     * @throws Exception Exception
     */
    public void setKeyStore(RandomAccessFile keyStoreFile, String password) throws Exception {
        keymanagers = createKeyManagers(readKeyStore(keyStoreFile,password),password);
    }

    /** Set pair of cert/key Java KeyStore file (will be used to generate KeyManagers array)
     * @param keyStoreFileData cert/key Java KeyStore file
     * @param password keyStore password
     * @throws Exception Exception
     */
    public void setKeyStore(byte[] keyStoreFileData, String password) throws Exception {
        keymanagers = createKeyManagers(readKeyStore(keyStoreFileData,password),password);
    }

    /**
     * Add the given Java KeyStore file (will be used to generate TrustManagers array)
     * @param trustStoreFile Java keyStore (JKS) file
     * @param password keyStore password
     * @throws Exception Exception
     */
    public void addTrustStore(String trustStoreFile, String password) throws Exception {
        TrustManager[] managers = createTrustManagers(readKeyStore(trustStoreFile, password));
        addTrustManagers(managers);
    }

    /**
     * Add the given Java KeyStore file (will be used to generate TrustManagers array)
     * @param trustStoreFile Java keyStore (JKS) file
     * @param password keyStore password
     * @throws Exception Exception
     */
    public void addTrustStore(RandomAccessFile trustStoreFile, String password) throws Exception {
        TrustManager[] managers = createTrustManagers(readKeyStore(trustStoreFile, password));
        addTrustManagers(managers);
    }

    /**
     * Add the given Java KeyStore file (will be used to generate TrustManagers array)
     * @param trustStoreFileData Java keyStore (JKS) file data
     * @param password keyStore password
     * @throws Exception Exception
     */
    public void addTrustStore(byte[] trustStoreFileData, String password) throws Exception {
        TrustManager[] managers = createTrustManagers(readKeyStore(trustStoreFileData,password));
        addTrustManagers(managers);
    }

    /**
     *  Add the default TrustStore (TrustManagerFactory initialized with a null KeyStore).
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyStoreException KeyStoreException
     */
    public void addDefaultTrustStore() throws NoSuchAlgorithmException, KeyStoreException {
        addTrustManagers(getDefaultTrustManagers());
    }

    /** TrustStore container for the given certificate
     * @param  alias alias
     * @param certificateFile certificate file
     * @throws java.security.KeyStoreException KeyStoreException
     * @throws java.security.cert.CertificateException  CertificateException
     * @throws java.security.NoSuchAlgorithmException  NoSuchAlgorithmException
     * @throws java.io.IOException            IOException
     */
    @SuppressWarnings({"SameParameterValue"})
    public void addTrustCertificate(final String alias, final String certificateFile) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        Certificate certificate = readCertificate(certificateFile);
        KeyStore trustStore = KeyStore.getInstance(KEYSTORE_TYPE_DEFAULT);
        trustStore.load(null,null);
        trustStore.setCertificateEntry(alias, certificate);
        TrustManager[] trustmanagers = createTrustManagers(trustStore);
        addTrustManagers(trustmanagers);
    }

    /**
     * Trust all certificates TrustManager.
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyManagementException KeyManagementException
     */
    public void trustAllCertificates() throws NoSuchAlgorithmException, KeyManagementException {
        TrustManager[] trustAllCertsManagers = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {}
                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {}
            }
        };
        addTrustManagers(trustAllCertsManagers);
    }

    /**
     * Add an TrustManager connection to the chain managers.
     *
     * @param trustmanagers an TrustManager array to add to chain
     */
    public void addTrustManagers(final TrustManager[] trustmanagers) {
        if (trustmanagers==null) return;
        for (TrustManager trustmanager : trustmanagers) {
            if (trustmanager instanceof X509TrustManager) {
                if (x509TrustManagersChain==null) x509TrustManagersChain = new X509TrustManagersChain();
                x509TrustManagersChain.addTrustManager((X509TrustManager) trustmanager);
            } else {
                Trace.logError(SSLContextFactory.class, "Unsupported TrustManager: "+trustmanager.toString());
            }
        }
    }

// -------------------------  private static methods -------------------------------------

    /**
     * Builds an array of {@link javax.net.ssl.KeyManager}s from a KeyStore.
     * @param  keyStore KeyStore
     * @param  keystorePassword KeyStore password
     * @return KeyManager array
     * @throws java.security.NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws java.security.KeyStoreException    KeyStoreException
     * @throws java.security.UnrecoverableKeyException UnrecoverableKeyException
     */
    private static KeyManager[] createKeyManagers(KeyStore keyStore, String keystorePassword) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        //Initialize KeyManagerFactory with our private certificate and key
        KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KEYMANAGER_ALGORITHM_DEFAULT);
        kmfactory.init(keyStore, (keystorePassword!=null?keystorePassword.toCharArray():null));
        //Get the KeyManager array
        return kmfactory.getKeyManagers();
    }

    /** Builds an array of {@link javax.net.ssl.TrustManager}s from a KeyStore
     *    see KeyStore
     * @param  keyStore keystore to use
     * @return trustmanagers array
     * @throws java.security.NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws java.security.KeyStoreException    KeyStoreException
     */
    private static TrustManager[] createTrustManagers(final KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        //Initialize TrustManagerFactory with TrustStore
        TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TRUSTMANAGER_ALGORITHM_DEFAULT);
        tmfactory.init(keyStore);
        //Get the TrustManager array
        return tmfactory.getTrustManagers();
    }

    /** Builds an array of {@link javax.net.ssl.TrustManager}s from the default trust store
     * @return trustmanagers array
     * @throws java.security.NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws java.security.KeyStoreException    KeyStoreException
     */
    private static TrustManager[] getDefaultTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
        //Initialize TrustManagerFactory with TrustStore (use null as first parameter to get default trustStore)
        TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TRUSTMANAGER_ALGORITHM_DEFAULT);
        tmfactory.init((KeyStore)null);
        //Get the TrustManager array
        return tmfactory.getTrustManagers();
    }

    /**
     * Copies all entries from the given keystore to the other keystore under
     * their original aliases. Entries with an already existing alias are replaced.
     * @param toKeyStore First keystore (will contains merged keys from the two).
     * @param fromKeyStore Second keystore (will be merged to first one).
     * @throws java.security.KeyStoreException KeyStoreException
     * @throws java.security.NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws java.security.UnrecoverableEntryException UnrecoverableEntryException
     */
    private static void mergeKeyStores(KeyStore toKeyStore, KeyStore fromKeyStore) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        Enumeration<String> e = fromKeyStore.aliases();
        while ( e.hasMoreElements() ) {
            String alias = e.nextElement();
            if ( toKeyStore.containsAlias(alias) ) {
                Trace.logDebug(SSLContextFactory.class, "KeyStore already contains alias: " + alias + " will be replaced.");
            }
            KeyStore.Entry entry = fromKeyStore.getEntry(alias, (KeyStore.ProtectionParameter)null);
            toKeyStore.setEntry(alias, entry , (KeyStore.ProtectionParameter) null);
        }
    }

    /**
      * Returns a {@link java.security.KeyStore} containing the keys and
      * certificates in the specified file using the specified password.
      * @param keyStoreFile a file containing keys and certificates.
      * @param keystorePassword the password for the file.
      * @return the keystore
      * @throws Exception Exception
      */
    private static KeyStore readKeyStore(final RandomAccessFile keyStoreFile, final String keystorePassword) throws Exception {
        byte[] bytes = new byte[(int)keyStoreFile.length()];
        keyStoreFile.readFully(bytes);
        return readKeyStore(new ByteArrayInputStream(bytes),keystorePassword);
    }

    /**
      * Returns a {@link java.security.KeyStore} containing the keys and
      * certificates in the specified file using the specified password.
      * @param keyStoreFile a file containing keys and certificates.
      * @param keystorePassword the password for the file.
      * @return the keystore
      * @throws Exception Exception
      */
    private static KeyStore readKeyStore(final String keyStoreFile, final String keystorePassword) throws Exception {
        return readKeyStore(new FileInputStream(new File(keyStoreFile)),keystorePassword);
    }

    /**
      * Returns a {@link java.security.KeyStore} containing the keys and
      * certificates in the specified file using the specified password.
      * @param keyStoreFileData a file containing keys and certificates.
      * @param keystorePassword the password for the file.
      * @return the keystore
      * @throws Exception Exception
      */
    private static KeyStore readKeyStore(final byte[] keyStoreFileData, final String keystorePassword) throws Exception {
        return readKeyStore(new ByteArrayInputStream(keyStoreFileData),keystorePassword);
    }

    /**
      * Returns a {@link java.security.KeyStore} containing the keys and
      * certificates in the specified file using the specified password.
      * @param keyStoreStream a file containing keys and certificates.
      * @param keystorePassword the password for the file.
      * @return the keystore
      * @throws Exception Exception
      */
    private static KeyStore readKeyStore(final InputStream keyStoreStream, final String keystorePassword) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE_DEFAULT);
        try {
            keyStore.load(keyStoreStream,(keystorePassword!=null?keystorePassword.toCharArray():null));
        } finally {
            try {keyStoreStream.close();} catch (Exception ignored) {}
        }
        return keyStore;
    }

    /** Read certificate.
     * @param certificateFile certificate file to read
     * @return Certificate
     * @throws FileNotFoundException FileNotFoundException
     * @throws java.security.cert.CertificateException     CertificateException
     */
    private static Certificate readCertificate(final String certificateFile) throws FileNotFoundException, CertificateException {
        Certificate certificate = null;
        //Get certificate file
        FileInputStream instream = new FileInputStream(new File(certificateFile));
        try {
            //Read X.509 certificates
            CertificateFactory cf = CertificateFactory.getInstance(CERTIFICATE_FACTORY_DEFAULT);
            certificate = cf.generateCertificate(instream);
        } finally {
            try {
                instream.close();
            } catch (Exception ex) {
                //ignore
            }
        }
        return certificate;
    }

    /**
     * Merge 2 arrays into one
     * @param first first array of elements
     * @param second second array of elements
     * @return merged arrays
     */
    private static <T> T[] mergeArrays(T[] first, T[] second) {
        if (first == null) return second;
        if (second == null) return first;
        T[] result = Arrays.copyOf(first,first.length+second.length);
        System.arraycopy(second,0,result,first.length,second.length);
        return result;
    }

}

/*
 * Builds a TLS SSLContext from a keystore embedded in the class as Base64 text, using the same JKS
 * store for both the key managers and the trust managers. The store password and the key password
 * are both taken from SecurityManagerImpl's sysadmin password.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.Base64;
import com.alvitra.sef.FabricException;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Various TLP utilities.
 */
public class AbstractTLPUtils {
    /**
     * Base64 text of a JKS keystore, decoded and loaded again on every createSSLContext call; the
     * literal carries line breaks inside the encoded text.
     */
    private static final String KEYSTORE =
        "/u3+7QAAAAIAAAABAAAAAQAEdGxwcwAAAV4wvwOjAAABjzCCAYswDgYKKwYBBAEqAhEBAQUABIIB\nd7ZiqCCUG36JPwqFnjRpV5HeixFJKlsJm3hU1Ghvnbw8rrPzX4vpqBI/3/fg+bKG44I9JO8GJtHZ\nXMzOBK8NnkHLQoZH7jcpD71nMY3323gUy/4Damg5DhLkO//SoZ7oNFLR5VYdlPQvKsw0G0RpEdmg\naJ+2hiHDlsA0F8xgQhuh1o9WXiHD5FugTCp6peoNnnHxMi+vLTQWAJebkN+kaNw2NGbdEni5HLR8\nTHCuwcw6VuzSA0jpwR8sgqgEjDU32pH1/AbBEjVpe4PFSHjcXD7J9yzj3obrOqEyjBQDsHlME+kY\n1nsstCgSV0iQ44il1DvQ7DSPfLevUYK19XoEMP/718LOU0KcPFapJxBwGmfn9GPdlhurcriUEyn9\nUMmWk8M+rhkOK/3RB14VogAozfetxnKy4xfCIORJyXaK02bl2rTfWiFC7/4I6Rc4+sIHglgoB/5y\nBhNm7wjrDORvMAGW+1ej8Vk0ctxFypr6sTqXnJVnufMUhgAAAAEABVguNTA5AAADUzCCA08wggMN\noAMCAQICBD5P+okwCwYHKoZIzjgEAwUAMHkxCzAJBgNVBAYTAlVTMREwDwYDVQQIEwhOZXcgWW9y\nazERMA8GA1UEBxMITmV3IFlvcmsxFDASBgNVBAoTC1N0cmVhbVNjYXBlMRQwEgYDVQQLEwtEZXZl\nbG9wbWVudDEYMBYGA1UEAxMPc3RyZWFtc2NhcGUuY29tMB4XDTE3MDgzMDAxMjYxNloXDTE3MTEy\nODAxMjYxNloweTELMAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcg\nWW9yazEUMBIGA1UEChMLU3RyZWFtU2NhcGUxFDASBgNVBAsTC0RldmVsb3BtZW50MRgwFgYDVQQD\nEw9zdHJlYW1zY2FwZS5jb20wggG4MIIBLAYHKoZIzjgEATCCAR8CgYEA/X9TgR11EilS30qcLuzk\n5/YRt1I870QAwx4/gLZRJmlFXUAiUftZPY1Y+r/F9bow9subVWzXgTuAHTRv8mZgt2uZUKWkn5/o\nBHsQIsJPu6nX/rfGG/g7V+fGqKYVDwT7g/bTxR7DAjVUE1oWkTL2dfOuK2HXKu/yIgMZndFIAccC\nFQCXYFCPFSMLzLKSuYKi64QL8Fgc9QKBgQD34aCF1ps93su8q1w2uFe5eZSvu/o66oL5V0wLPQeC\nZ1FZV4661FlP5nEHEIGAtEkWcSPoTCgWE7fPCTKMyKbhPBZ6i1R8jSjgo64eK7OmdZFuo38L+iE1\nYvH7YnoBJDvMpPG+qFGQiaiD3+Fa5Z8GkotmXoB7VSVkAUw7/s9JKgOBhQACgYEAychijaPLJNh9\nKbyQOvlivbXBZOYNgOyv3P8YR/+y02Ub2/deuQRThOrQe/AvCvtXXWsPUuKXiSgQ7mRi3ZdMxDRf\nV2vJHxGRgRMnhVnbJbCHxOfe0YzrMdMVdORVUoMgGabo8lmjbj0JJT51BVm3b1zmdzWbC+t8Yllz\nF02QjQ+jITAfMB0GA1UdDgQWBBSaUKMuX3Okg63CvhKgqJkIN8t+xTALBgcqhkjOOAQDBQADLwAw\nLAIUeX5APELriILfJE/PlfcqS8gto9sCFBDzDJTjy3rBol4NrflwT5T3OUFK9DpFEsDZ91QHSvA+\nnwKeG+menPs=";


    /**
     * Creates the SSLContext from the internal key store.
     * @return the SSLContext.
     * @throws FabricException if a failure occurs.
     */
    protected static SSLContext createSSLContext() throws FabricException {
        try {
            // A new keystore is loaded on each call, so every returned SSLContext is built
            // independently and nothing is cached between calls.
            KeyStore _keyStore = KeyStore.getInstance("JKS");
            _keyStore.load(
                new ByteArrayInputStream(Base64.decode(KEYSTORE)),
                SecurityManagerImpl.getSysadminPassword().toCharArray()
            );

            // The key manager is initialised with the same password that unlocked the store, so
            // the private key entries must be protected by that password as well.
            KeyManagerFactory   _keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            _keyManagerFactory.init(_keyStore, SecurityManagerImpl.getSysadminPassword().toCharArray());

            TrustManagerFactory _trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            // Trust material comes from this same embedded store rather than from the JDK default
            // trust store.
            _trustManagerFactory.init(_keyStore);

            SSLContext _sslContext = SSLContext.getInstance("TLS");
            // Passing null as the SecureRandom lets the JDK choose its default randomness source.
            _sslContext.init(_keyManagerFactory.getKeyManagers(), _trustManagerFactory.getTrustManagers(), null);
            return _sslContext;
        } catch (Exception _e) {
            // Any failure, from Base64 decoding through context initialisation, is wrapped in a
            // single FabricException that keeps the original as its cause.
            throw new FabricException("Initialization of SSL context failed.", _e);
        }
    }


}

/*
 * Helpers for the key and trust stores of HTTP acceptors. They read a certificate from a store,
 * convert a PKCS12 store to JKS bytes, describe a certificate, and build the file name and
 * repository path where an acceptor's store is kept.
 */
package com.alvitra.sef.network.http.server.utils;

import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.CertificatesFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class HTTPSUtils
{
	public static X509Certificate getCertificate(InputStream is, String pass) throws Exception
	{
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		keystore.load(is, pass == null ? null : pass.toCharArray());

		Enumeration aliases = keystore.aliases();
		// Aliases come in the keystore's own order, so only the certificate listed first is
		// returned. An empty store gives null.
		if (!aliases.hasMoreElements())
			return null;

		String alias = (String)aliases.nextElement();
		return (X509Certificate)keystore.getCertificate(alias);
	}
	
	public static String getStoreRepoPath(HTTPAcceptor acceptor, CertificatesFactory.StoreType type)
	{
		return "/http/security/" + getStoreFilename(acceptor, type);
	}
	
	public static String getStoreFilename(Acceptor acceptor, CertificatesFactory.StoreType type)
	{
		// Example: an acceptor of class HTTPAcceptor named main, with type KEYSTORE, gives
		// HTTPAcceptor.main.keystore.jks.
		return acceptor.getClass().getSimpleName() + "." + acceptor.getName() + getStoreExt(type);
	}

	public static byte[] convertP12toJKS(InputStream is, String password)
	{

		try
		{
			KeyStore kspkcs12 = KeyStore.getInstance("pkcs12");
			KeyStore ksjks = KeyStore.getInstance("jks");

			kspkcs12.load(is, password.toCharArray());
			ksjks.load(null, password.toCharArray());

			Enumeration eAliases = kspkcs12.aliases();

			int n = 0;
			while (eAliases.hasMoreElements())
			{
				String strAlias = (String)eAliases.nextElement();

				// Only private-key entries are copied, together with their chains;
				// certificate-only entries are left out. The same password opens the source,
				// protects each key and seals the output.
				if (kspkcs12.isKeyEntry(strAlias))
				{
					Key key = kspkcs12.getKey(strAlias, password.toCharArray());
					Certificate[] chain = kspkcs12.getCertificateChain(strAlias);

					ksjks.setKeyEntry(strAlias, key, password.toCharArray(), chain);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ksjks.store(out, password.toCharArray());
			return out.toByteArray();

		}
		catch (Exception ex)
		{
			throw new RuntimeException("Failed to convert PKCS12 certificate.");
		}
	}

	public static String getStoreExt(CertificatesFactory.StoreType type)
	{
		if (type.equals(CertificatesFactory.StoreType.KEYSTORE))
		{
			return ".keystore.jks";
		}
		else if (type.equals(CertificatesFactory.StoreType.TRUSTSTORE))
		{
			return ".truststore.jks";
		}
		else
		{
			return null;
		}
	}

	public static String retrieveCertDescription(X509Certificate cert)
	{
		Principal pr = cert.getSubjectDN();
		// Keeps only the first comma-separated part of the subject name, so CN=host, O=Org yields
		// CN=host, Valid Until= followed by the expiry date.
		String[] tokens = pr.getName().split("\\,");
		return tokens[0] + ", Valid Until=" + cert.getNotAfter();
	}

}

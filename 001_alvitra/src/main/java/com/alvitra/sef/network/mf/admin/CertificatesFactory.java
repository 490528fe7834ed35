/*
 * Finds the key store and trust store for an acceptor in two ways: as bytes read through the
 * runtime repository under a fixed namespace, or as a file path under the startup directory's
 * cache. init creates the namespace directory when it is absent, so it belongs before the byte
 * lookups. Keystore byte lookups pass read failures on to the caller, while truststore lookups
 * turn them into null, so a missing truststore can be treated as optional.
 */
package com.alvitra.sef.network.mf.admin;

import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessorException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.utils.HTTPSUtils;

import java.io.File;

public class CertificatesFactory {
	public static final String CERTIFICATES_NAMESPACE = "/http/security";
	public static final String KEYSTORE_EXT = ".keystore.jks";
	public static final String TRUSTSTORE_EXT = ".truststore.jks";
	
	public static enum StoreType {
		KEYSTORE,
		TRUSTSTORE
	}
	
	public static void init(final RuntimeContext context) throws RepositoryAccessorException, RepositoryException, RuntimeException{
		if (!context.getRepositoryAccessor().existsFile(CERTIFICATES_NAMESPACE)){
			context.getRepositoryAccessor().createDirectory(CERTIFICATES_NAMESPACE);
		}
	}

	public static byte[] getKeyStoreFor(final AbstractAcceptor acceptor, 
		final RuntimeContext context) throws Exception {
		return getStoreFor(acceptor, context, StoreType.KEYSTORE, false);
	}
	
	public static byte[] getTrustStoreFor(final AbstractAcceptor acceptor, 
			final RuntimeContext context) throws Exception {
		return getStoreFor(acceptor, context, StoreType.TRUSTSTORE, true);
	}
	
	/**
	 * returnElse decides whether any exception from the repository read becomes a null result or
	 * is rethrown unchanged.
	 */
	private static byte[] getStoreFor(final AbstractAcceptor acceptor, 
			final RuntimeContext context, final StoreType storeType, final boolean returnElse) throws Exception {
		final String filename = HTTPSUtils.getStoreFilename(acceptor, storeType);
		
		try{
			return context.getRepositoryAccessor().getFileContentBytes(CERTIFICATES_NAMESPACE
					+ "/" + filename);	
		}catch(final Exception e){
			if(returnElse) return null;
			else throw e;
		}
			
	}

	public static String getKeyStorePathFor(
			final Acceptor acceptor, final RuntimeContext context) {
		return getKeyStorePathFor(acceptor, context, false);
	}
	
	public static String getKeyStorePathFor(
			final Acceptor acceptor, final RuntimeContext context, final boolean returnElse) {
		
		final String path = getStorePathFor(acceptor, context, KEYSTORE_EXT);
		// With returnElse true the path comes back only if a file exists there, otherwise null;
		// with false it is returned without checking the file system.
		return (returnElse)? (new File(path)).exists()? path: null: path;
	}

	public static String getTrustStorePathFor(
			final Acceptor acceptor, final RuntimeContext context) {
		return getTrustStorePathFor(acceptor, context, false);
	}
	
	public static String getTrustStorePathFor(
			final Acceptor acceptor, final RuntimeContext context, final boolean returnElse) {
		final String path = getStorePathFor(acceptor, context, TRUSTSTORE_EXT);
		return (returnElse)? (new File(path)).exists()? path: null: path;
	}
	
	private static String getStorePathFor(final Acceptor acceptor, final RuntimeContext context, final String ext){
		final StringBuilder path = new StringBuilder(acceptor.getClass().getSimpleName())
				.append(".").append(acceptor.getName());
		path.append(ext);
		// The prefix is inserted after the name is built, so an acceptor of class HttpsAcceptor
		// named "main" gives "<startup
		// dir>/.tfcache/artifacts/http/security/HttpsAcceptor.main.keystore.jks".
		path.insert(0,context.getEnvironment().get("alvitra.runtime.startup.dir") + "/.tfcache/artifacts/http/security/");
		// Every '/' is replaced with the platform separator, including any inside the startup
		// directory and the acceptor name, so on Windows the whole path uses backslashes.
		for(int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/') {
				path.setCharAt(i, File.separatorChar);
			}
		}
		
		return path.toString();
	}
}

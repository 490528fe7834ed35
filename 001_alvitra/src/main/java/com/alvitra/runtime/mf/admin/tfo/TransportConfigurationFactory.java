package com.alvitra.runtime.mf.admin.tfo;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.RepositoryContext;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.service.osf.config.TransportFactoryPropertyValue;
import com.alvitra.service.osf.transports.TransportFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Provides access and retrieval of XML persistence-capable Transport Factory Objects.
 *
 */
public class TransportConfigurationFactory extends
		AbstractRuntimeFactory {

	public final static String PROTOTYPE = "prototype";
	public final static String SHOW_CONNECTION_PANEL = "wizard.transport.connection.panel.show";
	public final static String DEFAULT_CONNECTION_FACTORY = "wizard.transport.connection.factory.default";

	public final static String CONFIG_EXISTS = "wizard.transport.config.exists";

	/**
	 * Static and shared across instances: each construction replaces the repository context used
	 * by every static method.
	 */
	private static RepositoryContext repositoryContext = null;

	public TransportConfigurationFactory(RepositoryContext repositoryContext) {
		TransportConfigurationFactory.repositoryContext = repositoryContext;
	}

	/**
	 * Creates a new prototype Transport Factory Object and loads a reference to
	 * the Connection Factory into a class loader.
	 * 
	 * @param factoryType
	 *            , connectionFactoryClass, defaultUrl
	 * 
	 * @return A new TransportFactory instance
	 * 
	 * @exception TransportConfigurationException
	 */
	public static TransportFactory createDefaultFactory(
			FabricComponent component, String factoryType,
			String connectionFactoryClass, String defaultUrl)
			throws TransportConfigurationException {
		return createFactory(component, factoryType, PROTOTYPE,
				connectionFactoryClass, defaultUrl, true);
	}

	/**
	 * Creates a new prototype Transport Factory Object and loads a reference to
	 * the Connection Factory into a class loader.
	 * 
	 * @param factoryType
	 *            , factoryName, connectionFactoryClass, defaultUrl,
	 *            isTransient, withLoad
	 * 
	 * @return A new TransportFactory instance
	 * 
	 * @exception TransportConfigurationException
	 */
	public static TransportFactory createFactory(
			FabricComponent component, final String factoryType,
			final String factoryName, final String connectionFactoryClass,
			final String defaultUrl, final boolean isTransient, boolean withLoad)
			throws TransportConfigurationException {
		TransportFactoryObject transportFactoryObject = null;
		// Fails before any object is built if the runtime context is not available.
		checkContext();

		transportFactoryObject = new TransportFactoryObject();
		transportFactoryObject.setFactoryType(factoryType);
		transportFactoryObject.setFactoryName(factoryName);
		transportFactoryObject.setConnectionFactoryClass(connectionFactoryClass);
		transportFactoryObject.setDefaultUrl(defaultUrl);
		transportFactoryObject.setTransient(isTransient);
		transportFactoryObject.setFabricComponent(component);

		// When withLoad is false, initFactory is skipped and the factory is returned with only its
		// parameter list initialized.
		if (withLoad) {
			transportFactoryObject.initFactory(true);
		}
		transportFactoryObject.initParameterList();

		return transportFactoryObject;
	}

	/**
	 * Creates a new prototype Transport Factory Object and loads a reference to
	 * the Connection Factory into a class loader.
	 * 
	 * @param factoryType
	 *            , factoryName, connectionFactoryClass, defaultUrl,
	 *            isTransient
	 * 
	 * @return A new TransportFactory instance
	 * 
	 * @exception TransportConfigurationException
	 */
	public static TransportFactory createFactory(
			FabricComponent component, final String factoryType,
			final String factoryName, final String connectionFactoryClass,
			final String defaultUrl, final boolean isTransient)
			throws TransportConfigurationException {
		return createFactory(component, factoryType, factoryName,
				connectionFactoryClass, defaultUrl, isTransient, true);
	}

	/**
	 * Checks for a Transport Factory Object under the specified Factory Type.
	 * 
	 * @param factoryName
	 * @param factoryType
	 * @return True if the factory object exists, else false.
	 * 
	 * @exception RepositoryException
	 * @exception TransportConfigurationException
	 */
	public static boolean existsTransportFactory(final String factoryName,
			final String factoryType) throws RepositoryException,
			TransportConfigurationException {
		checkContext();
		checkBoundRepository(getContext());

		boolean exists = false;

		try {
			// Each repository call runs in its own transaction bounded by the context's timeout;
			// any failure aborts it and is rethrown wrapped.
			repositoryContext.beginXact(getContext(),
					getContext().getRepositoryContextTxTimeout());

			exists = repositoryContext.existsTransportFactory(factoryName,
					factoryType);

			repositoryContext.commitXact();
		} catch (Exception ex) {
			// abortXactSafe is called in the catch so the original exception, not an abort error,
			// reaches the caller.
			repositoryContext.abortXactSafe();
			throw new TransportConfigurationException(ex);
		}

		return exists;
	}

	/**
	 * Loads a persisted Transport Factory Object from the repository
	 * into an executable Transport Factory Object.
	 * 
	 * @param factoryName
	 * @param factoryType
	 * @return A new TransportFactory instance
	 * 
	 * @exception RepositoryException
	 * @exception TransportConfigurationException
	 */
	public static TransportFactory loadFactoryObject(
			FabricComponent component, final String factoryName,
			final String factoryType, final boolean isTransient)
			throws RepositoryException, TransportConfigurationException {
		Trace.logDebug(TransportConfigurationFactory.class, "Loading Transport Factory '"
				+ factoryType + "." + factoryName + "'...");
		checkContext();
		checkBoundRepository(getContext());

		try {
			repositoryContext.beginXact(getContext(),
					getContext().getRepositoryContextTxTimeout());

			// Component and transient flag are set inside the transaction, before commit, so a
			// failure there also aborts.
			TransportFactoryObject transportFactoryObject = (TransportFactoryObject) repositoryContext
					.loadTransportFactory(factoryName, factoryType);

			transportFactoryObject.setTransient(isTransient);
			transportFactoryObject.setFabricComponent(component);

			repositoryContext.commitXact();

			Trace.logInfo(TransportConfigurationFactory.class, "Transport Factory '"
					+ factoryType + "." + factoryName + "' loaded.");

			return transportFactoryObject;
		} catch (Exception ex) {
			repositoryContext.abortXactSafe();
			throw new TransportConfigurationException(ex);
		}
	}

	/**
	 * Loads an XML persisted Transport Factory Object from a file in the
	 * working directory into an executable Transport Factory Object.
	 * 
	 * @param workingDir
	 * @param factoryType
	 * @param factoryName
	 * @return A new TransportFactory instance
	 * 
	 * @exception TransportConfigurationException
	 */
	public static TransportFactory loadFactoryObject(
			FabricComponent component, String workingDir,
			final String factoryType, final String factoryName,
			final boolean isTransient) throws TransportConfigurationException {
		Trace.logDebug(TransportConfigurationFactory.class, "Loading Transport Factory '"
				+ factoryType + "." + factoryName + "'...");
		try {
			checkContext();

			XSerializer xf = context.getXSerializer();

			// File name is <workingDir><separator><factoryType>.<factoryName>.tfo, matching what
			// saveFactoryObject writes.
			File tfoFile = FileIOUtils.openFile(workingDir
					+ System.getProperty("file.separator") + factoryType + "."
					+ factoryName + ".tfo");

			RandomAccessFile artifact = new RandomAccessFile(tfoFile, "rw");
			FileChannel afc = artifact.getChannel();

			// Exclusive lock held while reading so a concurrent save through the same locking path
			// cannot interleave.
			FileLock flock = afc.lock();
			BufferedInputStream bis = new BufferedInputStream(
					new FileInputStream(artifact.getFD()));
			// Buffer sized from the file length, so files over Integer.MAX_VALUE bytes are not
			// supported.
			byte[] bytes = new byte[(int) tfoFile.length()];
			bis.read(bytes);

			flock.release();
			bis.close();
			artifact.close();

			TransportFactoryObject tfo = (TransportFactoryObject) xf
					.deserialize("TransportFactory", bytes);
			tfo.setTransient(isTransient);
			tfo.setFabricComponent(component);

			Trace.logInfo(TransportConfigurationFactory.class, "Transport Factory '"
					+ tfo.getFactoryType() + "." + tfo.getFactoryName()
					+ "' loaded.");

			return tfo;
		} catch (Exception ex) {
			throw new TransportConfigurationException(ex);
		}
	}

	/**
	 * Loads the persisted Transport Factory Object referenced by the specified
	 * parameter value from the repository.
	 * 
	 * @param parameterValue
	 * @return A new TransportFactory instance
	 * 
	 * @exception TransportConfigurationException
	 * @exception RuntimeContextException
	 */
	public static TransportFactory loadTransportFactory(
			FabricComponent component, TransportFactoryPropertyValue parameterValue)
			throws TransportConfigurationException, RuntimeContextException {
		TransportFactory factory = null;

		// Rejected before the context check so a null value never starts a transaction.
		if (null == parameterValue) {
			throw new TransportConfigurationException(
					"Null factory parameter specified.");
		}

		checkContext();
		checkBoundRepository(getContext());

		try {
			repositoryContext.beginXact(getContext(),
					getContext().getRepositoryContextTxTimeout());

			factory = repositoryContext.loadTransportFactory(parameterValue);
			((TransportFactoryObject) factory).setFabricComponent(component);

			repositoryContext.commitXact();
		} catch (Exception ex) {
			repositoryContext.abortXactSafe();
			throw new TransportConfigurationException(ex);
		}

		return factory;
	}

	/**
	 * Returns a class loader used to create a transport provider instance.
	 * 
	 * @param tfo
	 *            A reference to a TransportFactory instance.
	 * 
	 * @return the class loader
	 * 
	 * @exception RuntimeException
	 * @exception TransportConfigurationException
	 */
	protected static ClassLoader lookupClassLoader(TransportFactoryObject tfo)
			throws RuntimeException, TransportConfigurationException {
		if (tfo.getFactoryType() == null) {
			throw new TransportConfigurationException(
					"Invalid or null parameter specified.");
		}

		checkContext();

		String pkgName = PackageType.transport.name() + "."
				+ tfo.getFactoryType();
		// Package name is "transport." plus the factory type, e.g. type "jms" looks up
		// "transport.jms".
		ClassLoader loader = tfo
				.getFabricComponent()
				.getPackageManifestManager()
				.getLoaderRegistry()
				.lookupClassLoader(pkgName, tfo.isTransient());

		// the system class loader is used as the default
		if (loader == null) {
			Trace.logDebug(TransportConfigurationFactory.class,
					"System class loader will be used for Transport Factory '"
							+ tfo.getFullName() + "'.");
			loader = getContext().getSystemClassLoaderChain();
		}

		return loader;
	}

	/**
	 * Saves a new Transport Factory Object entry in the repository.
	 * 
	 * @param tfo
	 * 
	 * @exception TransportConfigurationException
	 * @exception RuntimeContextException
	 */
	public static void saveFactoryObject(
			TransportFactory tfo)
			throws TransportConfigurationException, RuntimeContextException {
		checkContext();
		checkBoundRepository(getContext());

		Trace.logDebug(TransportConfigurationFactory.class, "Saving Transport Factory '"
				+ tfo.getFactoryType() + "." + tfo.getFactoryName() + "'...");

		try {
			repositoryContext.beginXact(getContext(),
					getContext().getRepositoryContextTxTimeout());

			repositoryContext.saveTransportFactory(tfo);

			repositoryContext.commitXact();
		} catch (Exception ex) {
			repositoryContext.abortXactSafe();
			throw new TransportConfigurationException(ex);
		}

		Trace.logInfo(TransportConfigurationFactory.class, "Transport Factory '"
				+ tfo.getFactoryType() + "." + tfo.getFactoryName()
				+ "' saved");
	}

	/**
	 * Saves a Transport Factory Object as an XML file in the working directory.
	 * 
	 * @param workingDir
	 * @param tfo
	 * 
	 * @exception TransportConfigurationException
	 * @exception RuntimeContextException
	 */
	public static void saveFactoryObject(String workingDir,
			TransportFactory tfo)
			throws TransportConfigurationException, RuntimeContextException {
		checkContext();
		Trace.logDebug(TransportConfigurationFactory.class, "Saving Transport Factory '"
				+ tfo.getFactoryType() + "." + tfo.getFactoryName() + "' to '"
				+ workingDir + "'...");
		try {
			XSerializer xf = context.getXSerializer();
			String fileName = workingDir + System.getProperty("file.separator")
					+ tfo.getFactoryType() + "." + tfo.getFactoryName()
					+ ".tfo";
			String xdoc = xf.serialize(tfo);
			File tfoFile = FileIOUtils.newFile(fileName);
			RandomAccessFile artifact = new RandomAccessFile(tfoFile, "rw");
			FileChannel afc = artifact.getChannel();
			// Lock covers the write and the sync so readers locking the file see the whole
			// document.
			FileLock flock = afc.lock();
			artifact.writeBytes(xdoc);
			// Forces the bytes to disk before the lock is released.
			artifact.getFD().sync();
			flock.release();
			artifact.close();
		} catch (Exception ex) {
			throw new TransportConfigurationException(ex);
		}

		Trace.logInfo(TransportConfigurationFactory.class, "Transport Factory '"
				+ tfo.getFactoryType() + "." + tfo.getFactoryName()
				+ "' saved to '" + workingDir + "'.");
	}

}

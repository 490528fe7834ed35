/*
 * Creates, loads and saves client factory objects, either through a repository inside a
 * transaction or as serialized files in a working folder. The repository context is a static field
 * that the constructor sets, so every static method that touches the repository uses whichever
 * context the most recently built instance supplied. Repository operations follow one pattern:
 * check the fabric context and bound repository, begin a transaction with the runtime's timeout,
 * do the work and commit. On any exception they abort and rethrow it wrapped in
 * ClientConfigurationException. File operations hold an exclusive file lock while they read or
 * write.
 */
package com.alvitra.runtime.mf.admin.cfo;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.repository.RepositoryContext;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.service.osf.clients.ClientFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class ClientConfigurationFactory extends AbstractFabricContextFactory {

    /**
     * Factory name given to factories built by createDefaultFactory.
     */
    public static final String PROTOTYPE                  = "prototype";
    public static final String SHOW_CONNECTION_PANEL      = "wizard.client.connection.panel.show";
    public static final String DEFAULT_CONNECTION_FACTORY = "wizard.client.connection.factory.default";
    public static final String CONFIG_EXISTS              = "wizard.client.config.exists";

    /**
     * Shared by all static methods; null until an instance is constructed, and each new instance
     * replaces it.
     */
    private static RepositoryContext repositoryContext = null;

    public ClientConfigurationFactory(RepositoryContext repositoryContext) {
        ClientConfigurationFactory.repositoryContext = repositoryContext;
    }

    /**
     * Builds a transient factory named PROTOTYPE and boots it, so its default connection is
     * instantiated and its parameter list filled.
     */
    public static ClientFactory createDefaultFactory(FabricComponent component,
                                                     String factoryType, String connectionClass, String url) throws ClientConfigurationException {
        return createFactory(component, factoryType, PROTOTYPE, connectionClass, url, true);
    }

    /**
     * Configures a new ClientFactoryObject in memory only; nothing is written to the repository or
     * to a file here.
     */
    public static ClientFactory createFactory(FabricComponent component,
                                              String factoryType, String factoryName, String connectionClass,
                                              String url, boolean transient_, boolean boot) throws
            ClientConfigurationException {

        checkContext();
        ClientFactoryObject factory = new ClientFactoryObject();
        factory.setFactoryType(factoryType);
        factory.setFactoryName(factoryName);
        factory.setConnectionClassName(connectionClass);
        factory.setUrl(url);
        factory.setTransient(transient_);
        factory.setFabricComponent(component);

        // Booting instantiates the default connection from connectionClass through the factory's
        // class loader, but with boot=true the stored properties are not applied to it. Without
        // boot the default connection stays null, so initParameterList below adds no properties.
        if (boot) {
            factory.initFactory(true);
        }
        // Registers an empty property for each one-argument setter on the default connection
        // class, e.g. a setHost method yields property "Host" with value "".
        factory.initParameterList();
        return factory;
    }

    public static ClientFactory createFactory(FabricComponent component,
                                              String factoryType, String factoryName, String connectionClass,
                                              String url, boolean transient_) throws ClientConfigurationException {
        return createFactory(component, factoryType, factoryName, connectionClass, url, transient_, true);
    }

    public static boolean existsClientFactory(String factoryName, String factoryType) throws
            RepositoryException, ClientConfigurationException {

        checkContext();
        checkBoundRepository(getContext());
        // Even a plain existence query runs inside a transaction; every failure,
        // RepositoryException included, is aborted and resurfaces as ClientConfigurationException.
        try {
            beginXact();
            boolean exists = repositoryContext.existsClientFactory(factoryName, factoryType);
            repositoryContext.commitXact();
            return (exists);
        }
        catch (Exception e) {
            repositoryContext.abortXactSafe();
            throw new ClientConfigurationException(e);
        }
    }

    /**
     * Argument order here is (name, type), unlike the file-based overload, which takes (folder,
     * type, name).
     */
    public static ClientFactory loadFactoryObject(FabricComponent component,
                                                  String factoryName, String factoryType, boolean transient_) throws
            RepositoryException, ClientConfigurationException {

        Trace.logDebug(ClientConfigurationFactory.class, "Loading Client Factory '" + factoryType + "." + factoryName + "'...");
        checkContext();
        checkBoundRepository(getContext());
        try {
            beginXact();
            // The repository result is cast to ClientFactoryObject, so any other ClientFactory
            // fails here and is reported after the abort; runtime state is attached before the
            // commit.
            ClientFactoryObject factory = (ClientFactoryObject)repositoryContext.loadClientFactory(factoryName, factoryType);
            initClientFactoryObject(factory, component, transient_);
            repositoryContext.commitXact();
            Trace.logDebug(ClientConfigurationFactory.class, "Client Factory '" +  factoryType + "." +  factoryName + "' loaded.");
            return (factory);
        } catch (Exception ex) {
            repositoryContext.abortXactSafe();
            throw new ClientConfigurationException(ex);
        }
    }

    /**
     * Reads the factory from workingFolder plus separator plus type.name.cfo, e.g. folder "/w",
     * type "jdbc" and name "main" give "/w/jdbc.main.cfo"; no repository or transaction is
     * involved.
     */
    public static ClientFactory loadFactoryObject(FabricComponent component,
                                                  String workingFolder, String factoryType, String factoryName, boolean transient_)
            throws ClientConfigurationException {

        Trace.logDebug(ClientConfigurationFactory.class, "Loading Client Factory '" + factoryType + "." + factoryName + "'...");
        try {
            checkContext();
            XSerializer xf = context.getXSerializer();
            File cfoFile = FileIOUtils.openFile(workingFolder + System.getProperty("file.separator") +
                    factoryType + "." + factoryName + ".cfo");
            // Opening in "rw" mode lets the channel take an exclusive lock, the same lock the
            // file-based save takes before writing.
            RandomAccessFile artifact = new RandomAccessFile(cfoFile, "rw");
            FileChannel afc = artifact.getChannel();

            FileLock flock = afc.lock();
            // The stream reads through the same descriptor as the locked file, into a buffer sized
            // from the file length.
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(artifact.getFD()));
            byte[] bytes = new byte[(int)cfoFile.length()];

            bis.read(bytes);
            flock.release();
            bis.close();
            artifact.close();
            // Deserialization runs after the lock is released, and the result is cast to
            // ClientFactoryObject before runtime state is attached.
            ClientFactoryObject cfo = (ClientFactoryObject)xf.deserialize("ClientFactory", bytes);
            initClientFactoryObject(cfo, component, transient_);
            Trace.logDebug(ClientConfigurationFactory.class, "Client Factory '" +  cfo.getFactoryType() + "." + cfo.getFactoryName() + "' loaded.");
            return (cfo);
        } catch (Exception ex) {
            throw new ClientConfigurationException(ex);
        }
    }

    /**
     * Attaches runtime-only state that the stored form lacks: the class loader mode and the owning
     * component. It also replaces null credentials with empty strings through the setters, so the
     * password passes through setDefaultPassword's encoding.
     */
    private static void initClientFactoryObject(ClientFactoryObject factory,
                                                FabricComponent component, boolean isTransient)  {
        factory.setTransient(isTransient);
        factory.setFabricComponent(component);

        if (factory.getDefaultUser() == null)
            factory.setDefaultUser("");
        if (factory.getDefaultPassword() == null)
            factory.setDefaultPassword("");
    }

    /**
     * Returns the loader registered for the factory type's client package in the component's
     * package manifest, honouring the transient flag. Otherwise it returns the context's system
     * class loader chain. A null factory type is rejected first, and a component without a
     * manifest manager also falls back to the system chain.
     */
    protected static ClassLoader lookupClassLoader(ClientFactoryObject cfo)
            throws RuntimeContextException, ClientConfigurationException {

        if ((cfo.getFactoryType() == null))
            throw new ClientConfigurationException("Invalid or null parameter specified.");

        checkContext();
        PackageManifestManager mm = cfo.getFabricComponent().getPackageManifestManager();
        ClassLoader loader = ((mm != null) ? mm.getLoaderRegistry().lookupClassLoader(
                com.alvitra.repository.pkg.Package.getFullName(PackageType.client,
                        cfo.getFactoryType()), cfo.isTransient()) : null);

        if (loader == null) {
            Trace.logDebug(ClientConfigurationFactory.class, "System class loader will be used for Client Factory '" +
                    cfo.getFullName() + "'.");
            loader = getContext().getSystemClassLoaderChain();
        }
        return loader;
    }

    /**
     * The completion trace is reached only after a successful commit.
     */
    public static void saveFactoryObject(ClientFactory cfo)
            throws ClientConfigurationException, RuntimeContextException {

        checkContext();
        checkBoundRepository(getContext());
        Trace.logDebug(ClientConfigurationFactory.class, "Saving Client Factory '" +
                cfo.getFactoryType() + "." + cfo.getFactoryName() + "'...");
        try {
            beginXact();
            repositoryContext.saveClientFactory(cfo);
            repositoryContext.commitXact();
        } catch (Exception e) {
            repositoryContext.abortXactSafe();
            throw new ClientConfigurationException(e);
        }
        Trace.logDebug(ClientConfigurationFactory.class, "Client Factory '" +
                cfo.getFactoryType() + "." + cfo.getFactoryName() + "' saved.");
    }

    /**
     * Casts the fabric context to RuntimeContext and uses its repository transaction timeout, so
     * callers run checkContext first.
     */
    private static void beginXact() throws Exception {
        repositoryContext.beginXact( (RuntimeContext)getContext(),
                ((RuntimeContext) getContext()).getRepositoryContextTxTimeout());
    }

    /**
     * Writes to the same type.name.cfo path that the file-based loadFactoryObject reads.
     */
    public static void saveFactoryObject(String workingFolder, ClientFactory cfo)
            throws ClientConfigurationException, RuntimeContextException {

        checkContext();
        Trace.logDebug(ClientConfigurationFactory.class, "Saving Client Factory '" + cfo.getFactoryType() + "." + cfo.getFactoryName() +
                "' to '" + workingFolder + "'...");
        try {
            XSerializer xf = context.getXSerializer();
            String fileName = workingFolder + System.getProperty("file.separator") + cfo.getFactoryType() +
                    "." + cfo.getFactoryName() + ".cfo";

            String xdoc = xf.serialize( cfo );
            File cfoFile = FileIOUtils.newFile(fileName);
            RandomAccessFile artifact = new RandomAccessFile(cfoFile, "rw");
            FileChannel afc = artifact.getChannel();
            FileLock flock = afc.lock();

            // The serialized document is written from the start of the file under the exclusive
            // lock, and the descriptor is synced to disk before the lock is released.
            artifact.writeBytes(xdoc);
            artifact.getFD().sync();
            flock.release();
            artifact.close();
        } catch (Exception ex) {
            throw new ClientConfigurationException(ex);
        }
        Trace.logDebug(ClientConfigurationFactory.class, "Client Factory '" + cfo.getFactoryType() + "." +
                cfo.getFactoryName() + "' saved to '" + workingFolder + "'.");
    }

}

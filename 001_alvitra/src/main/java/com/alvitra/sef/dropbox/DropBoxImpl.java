/*
 * Holds one drop box's settings and the file-system factory that supplies all of its file systems.
 * init validates the root folder path, then builds a factory chosen by the configured
 * fsClientFactory value: a repository accessor, a local file system, or a named client factory. It
 * then creates the root folder and each configured subfolder. Failures are stored in exception
 * rather than thrown, and callers read them through isError and getException. update re-checks the
 * folders only while the drop box is healthy and open. createFileSystemOnPath opens a notifying
 * wrapper around a DropBoxFileSystemImpl, and destroy releases the factory so that isOpen turns
 * false.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.Trace;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemClientConnection;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.lib.fs.client.repository.RepositoryAccessorFileSystem;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.runtime.mf.admin.cfo.ClientFactoryObject;
import com.alvitra.runtime.mf.admin.glv.VariableFactory;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sef.dispatcher.AbstractDropBoxImpl;
import com.alvitra.sef.dropbox.sdo.DropBox;
import com.alvitra.sef.dropbox.sdo.DropBoxFolder;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.server.dropbox.DropBoxConfigurator;
import com.alvitra.sef.network.http.server.dropbox.DropBoxException;
import com.alvitra.service.osf.clients.AbstractClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ClientFactoryConfigurationException;
import com.alvitra.service.osf.globals.GlobalVariablesResolverImpl;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The representation of a drop box.
 */

public class DropBoxImpl extends AbstractDropBoxImpl {


    /**
     * Replaced by update with dropBox.clone() of the given settings.
     */
    private DropBox dropBox;
    /**
     * Root path after macro expansion, made absolute for local factories; it stays null until
     * initFileSystemFactory runs.
     */
    private String rootFolder;

    /**
     * Null before a successful initFileSystemFactory and after destroy; isOpen reports whether it
     * is set.
     */
    private DropBoxConfigurator.FileSystemFactory fileSystemFactory;

    /**
     * Last failure recorded by init, checkPath or update; null means no error is pending.
     */
    private Exception exception = null;



    public DropBoxImpl(DropBox dropBox) {
        this.dropBox = dropBox;
    }

    /**
     * Initialize dropbox resources.
     */
    @Override
    public synchronized void init(RuntimeContext context) {
        // Each step throws on failure, and the catch records the error instead of propagating it.
        // If checkDirectories fails after the factory was built, the factory stays set, so isOpen
        // and isError are both true.
        try {
            super.init(context);

            DropBoxUtils.checkDropBoxRootFolderPath(context, dropBox);

            initFileSystemFactory(context);

            checkDirectories();

            // The error is cleared only when every step passes, so a successful re-init resets an
            // earlier failure.
            exception = null;
		} catch (Exception e) {
            exception = e;
		}
    }

    /**
     * Free dropbox resources.
     */
    public synchronized void destroy() {
        if (fileSystemFactory != null) {
            fileSystemFactory.destroy();
            fileSystemFactory = null;
        }
    }

    /**
     * On failure, releases the factory and records the error. On success, any existing exception
     * is left as it was.
     */
    synchronized void checkPath(RuntimeContext context) {
        try {

            DropBoxUtils.checkDropBoxRootFolderPath(context, dropBox);
        } catch (Exception e) {
            this.destroy();
            this.exception = e;
        }
    }

    /**
     * Update the drop box.
     *
     * @param dropBox is the new drop box settings
     */
    public synchronized void update(DropBox dropBox) {
        this.dropBox = dropBox.clone();

        // Folders are re-checked only when there is no error and a factory exists, so newly added
        // folders get created. A failure here records the error but keeps the factory open.
        if (exception == null && fileSystemFactory != null) {
            try {
                checkDirectories();
            } catch (Exception e) {
                exception = e;
            }
        }
    }

    public DropBox getDropBox() {
        return dropBox;
    }

    public String getRootFolder() { return rootFolder; }

    public boolean isError() {
        return exception != null;
    }

    public boolean isOpen() {
        return fileSystemFactory != null;
    }

    public Exception getException() {
        return exception;
    }


    public FileSystem createFileSystem(String username, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation) {
        // Uses "." as the current path.
        return createFileSystemOnPath(".", username, dropBoxPathNotation);
    }

    public FileSystem createFileSystemOnPath(String currentPath, String username, DropBoxAccessor.DropBoxPathNotation dropBoxPathNotation) {
        // The wrapper makes every mutating operation emit a notification. An open failure becomes
        // an unchecked DropBoxException.
        DropBoxFileSystem fileSystem = new DropBoxFileSystemWithNotifications(new DropBoxFileSystemImpl(this, currentPath, username, dropBoxPathNotation));
        try {
            fileSystem.open();
        } catch (IOException e) {
            throw new DropBoxException("Failed to open dropbox file system.", e);
        }
        return fileSystem;
    }

    private void initFileSystemFactory(final RuntimeContext context) {
        log(Trace.Level.DEBUG, "Initializing File System Factory...");

        // A null or blank factory defaults to LOCAL_FACTORY, and the default is written back into
        // the drop box settings.
        if (dropBox.getFsClientFactory() == null || dropBox.getFsClientFactory().trim().equals("")) {
            dropBox.setFsClientFactory(DropBox.LOCAL_FACTORY);
        }

        // Macros are expanded before the path is tested for being absolute.
        rootFolder = new MacroProcessor().process(dropBox.getRootFolder());

        if (dropBox.getFsClientFactory().trim().equals(DropBox.STFS_FACTORY)) {
            if (new File(rootFolder).isAbsolute()) {
                throw new DropBoxException("Root drop box folder cannot point to absolute directory for " + DropBox.STFS_FACTORY + " factory.");
            }

            fileSystemFactory = new DropBoxConfigurator.FileSystemFactory() {


                @Override
                public void destroy() {

                }

                @Override
                public FileSystem createFileSystem(FabricConnection fabricConnection) {
                    try {

                        // Uses the given connection's repository accessor, or the context's when
                        // it is null, as it is from checkDirectories.
                        FileSystem fileSystem = new RepositoryAccessorFileSystem(
                                (fabricConnection != null)
                                        ? fabricConnection.getRepositoryAccessor() : context.getRepositoryAccessor());

                        return fileSystem;

                    } catch (FabricConnectionException e) {
                        throw new DropBoxException("Creating repository accessor failed.", e);
                    }
                }

                @Override
                public void releaseFileSystem(FileSystem fileSystem) {

                }


            };

        } else if (dropBox.getFsClientFactory().trim().equals(DropBox.LOCAL_FACTORY) || dropBox.getFsClientFactory().trim().equals(DropBox.LOCAL_FACTORY_1)) {
            // A relative root is resolved against the startup directory, falling back to user.dir
            // when that is missing, "." or empty. For example, a startup dir "/opt/app" and root
            // "drop" give "/opt/app/drop".
            if (!new File(rootFolder).isAbsolute()) {
                String currentDir = (String) context.getEnvironment().get("alvitra.runtime.startup.dir");
                if ((currentDir == null) || (currentDir.equals(".")) || (currentDir.length() == 0)) {
                    currentDir = System.getProperty("user.dir");
                }
                rootFolder = currentDir + "/" + rootFolder;
                rootFolder = new File(rootFolder).getAbsolutePath();
            }

            fileSystemFactory = new DropBoxConfigurator.FileSystemFactory() {
                @Override
                public void destroy() {

                }

                @Override
                public FileSystem createFileSystem(FabricConnection fabricConnection) {
                    return new LocalFileSystem();
                }

                @Override
                public void releaseFileSystem(FileSystem fileSystem) {

                }
            };
        } else {
            // Any other value is parsed as a component type and name; if either is missing, the
            // factory name is rejected.
            String factoryType = ModeratorUtils.extractComponentNameType(dropBox.getFsClientFactory());
            String factoryName = ModeratorUtils.extractComponentNameName(dropBox.getFsClientFactory());
            if ((factoryType == null) || (factoryName == null)) {
                throw new DropBoxException("Invalid client factory name '" + dropBox.getFsClientFactory() + "'.");
            }

            ClientFactory clientFactory = null;
            try {
                clientFactory = ClientConfigurationFactory.loadFactoryObject(context, factoryName, factoryType, false);
                // Global variables in the loaded factory's configuration are resolved before use.
                clientFactory = new GlobalVariablesResolverImpl(VariableFactory.getGlobalVariables()).resolveVariables(clientFactory);
            } catch (Exception e) {
                throw new DropBoxException("Cannot load client factory '" + dropBox.getFsClientFactory() + "'.", e);
            }
            final Class<?> connectionClass = ((ClientFactoryObject) clientFactory).getClientConnectionClass();
            if (connectionClass == null) {
                throw new DropBoxException("Failed to load connection class for client factory '" + dropBox.getFsClientFactory() + "'.");
            }
            // createFileSystem casts connections to FileSystemClientConnection, so factories
            // producing other connection types are refused here.
            if (!FileSystemClientConnection.class.isAssignableFrom(connectionClass)) {
                throw new DropBoxException("Only file system client connection factories are supported. Not client factory '" + dropBox.getFsClientFactory() + "'.");
            }

            final ClientFactory finalClientFactory = clientFactory;
            fileSystemFactory = new DropBoxConfigurator.FileSystemFactory() {
                // A copy-on-write list lets releaseFileSystem remove an entry while iterating,
                // without a ConcurrentModificationException.
                private List<FileSystemClientConnection> connections = new CopyOnWriteArrayList<>();

                @Override
                public void destroy() {
                    try {
                        finalClientFactory.destroyAll();
                    } catch (ClientFactoryConfigurationException e) {
                        // ignore
                    }
                }

                @Override
                public FileSystem createFileSystem(FabricConnection fabricConnection) {
                    FileSystemClientConnection connection = null;
                    try {
                        // The context class loader is switched to the system class loader chain
                        // while the connection is created and connected, and restored in finally
                        // even on error.
                        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
                        try {
                            Thread.currentThread().setContextClassLoader(context.getSystemClassLoaderChain());
                            connection = (FileSystemClientConnection) finalClientFactory.createConnection("DropBoxConnection", finalClientFactory.getDefaultUser(), finalClientFactory.getDefaultPassword());
                            ((AbstractClientConnection) connection).connect();
                            // Recorded so releaseFileSystem can map a file system back to its
                            // connection.
                            connections.add(connection);
                            return connection.getFileSystem();
                        } finally {
                            Thread.currentThread().setContextClassLoader(classLoader);
                        }
                    } catch (ClientException e) {
                        // destroy client connection on error
                        try {
                            // The connection is null if createConnection itself failed. If only
                            // connect failed, the connection was never added to connections, and
                            // it is removed from the factory here.
                            if (connection != null) {
                                finalClientFactory.removeConnection(((AbstractClientConnection) connection).getName());
                            }
                        } catch (ClientFactoryConfigurationException ccfe) {
                            // ignore
                        }
                        throw new DropBoxException("Creating File System Connection for factory '" + dropBox.getFsClientFactory() + "'.", e);
                    }
                }


            @Override
                public void releaseFileSystem(FileSystem fileSystem) {
                    try {
                        for (FileSystemClientConnection connection : connections) {
                            // Matches by identity. A file system that no tracked connection owns
                            // is ignored.
                            if (connection.getFileSystem() == fileSystem) {
                                connections.remove(connection);
                                finalClientFactory.removeConnection(((AbstractClientConnection) connection).getName());
                                // Stops after the first match, so only one connection is removed
                                // per call.
                                break;
                            }
                        }
                    } catch (ClientFactoryConfigurationException e) {
                        // ignore
                    }
                }
            };

        }

        log(Trace.Level.DEBUG, "File System Factory initialized.");
    }

    private void checkDirectories() {
        log(Trace.Level.DEBUG, "Checking Directories...");

        FileSystem fileSystem = null;
        try {
            // A null fabric connection makes each factory take its default path.
            fileSystem = fileSystemFactory.createFileSystem(null);
            checkDirectories(fileSystem);
		} catch (Exception e) {
			log(Trace.Level.ERROR, "WARNING: failed to initialize directories acceptor.");
			Trace.logException(this, e, true);
            throw new DropBoxException("Failed to initialize directories.", e);
		} finally {
            if (fileSystem != null) {
                // Releasing in finally returns the connection to the factory even when the check
                // throws.
                fileSystemFactory.releaseFileSystem(fileSystem);
            }
        }

        log(Trace.Level.DEBUG, "Directories checked.");
    }


    private void checkDirectories(FileSystem fileSystem) {
        try {
            // A missing folder is created; an existing entry that is not a directory is an error.
            if (!fileSystem.exists(addTailingSlashForS3(rootFolder))) {
                fileSystem.mkdir(addTailingSlashForS3(rootFolder));
            } else if (!fileSystem.isDirectory(addTailingSlashForS3(rootFolder))) {
                throw new DropBoxException("Root folder '" + rootFolder + "' is not a directory.");
            }

            for (DropBoxFolder folder : dropBox.getFolders()) {
                // Each configured folder is built beneath the root folder.
                String subfolderPath = DropBoxUtils.buildPath(rootFolder, folder.getPath());

                if (!fileSystem.exists(addTailingSlashForS3(subfolderPath))) {
                    fileSystem.mkdir(addTailingSlashForS3(subfolderPath));
                } else if (!fileSystem.isDirectory(addTailingSlashForS3(subfolderPath))) {
                    throw new DropBoxException("Subfolder '" + subfolderPath + "' is not a directory.");
                }
            }

        } catch (Exception e) {
            // DropBoxExceptions are rethrown unchanged to keep their specific message; anything
            // else is wrapped.
            if (e instanceof DropBoxException) {
                throw (DropBoxException) e;
            } else {
                throw new DropBoxException("Creation of folders failed.", e);
            }
        }
    }


    /**
     * Adds a trailing slash to paths DropBoxUtils.isS3Path accepts (tested trimmed and
     * lowercased). Null, blank, non-S3 and already-slashed paths come back unchanged; only the
     * slashed result is trimmed.
     */
    private String addTailingSlashForS3(String directory) {
        if (directory == null || directory.trim().length() <= 0) {
            return directory;
        }

        if (DropBoxUtils.isS3Path(directory.toLowerCase().trim())) {
            if (!directory.trim().endsWith("/")) {
                return directory.trim() + "/";
            }
        }
        return directory;
    }

    /**
     * Returns null when the drop box is not open.
     */
    DropBoxConfigurator.FileSystemFactory getFileSystemFactory() {
        return fileSystemFactory;
    }

    protected void log(Trace.Level level, String format, Object ... objects) {
        // Prefixes each message with the drop box name, for example "[DropBoxImpl inbox] Checking
        // Directories...".
        format = "[DropBoxImpl " + dropBox.getName() + "] " + format;
        switch (level) {
            case DEBUG: {
                Trace.logDebug(this, format, objects);
                break;
            }
            case ERROR: {
                Trace.logError(this, format, objects);
                break;
            }
            case INFO: {
                Trace.logInfo(this, format, objects);
                break;
            }
            // Levels other than DEBUG, ERROR and INFO are logged as errors.
            default: {
                Trace.logError(this, format, objects);
                break;
            }
        }
    }


}

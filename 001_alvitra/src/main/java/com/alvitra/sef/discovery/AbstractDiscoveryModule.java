/*
 * Keeps a directory table loaded from a file and can gather more node entries from peers over UDP
 * multicast. init stores the context, applies parameters, reads the table (or starts with an empty
 * one), and opens the multicast connection if it is enabled. discover() copies the table into a
 * composite table, sends a request, and waits a set number of seconds; meanwhile the packet
 * handler merges peer responses into the composite table. Subclasses supply the unique id, the
 * requester type and the final result. The discover thread and the packet handler share state
 * through this object's monitor.
 */
package com.alvitra.sef.discovery;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.mf.admin.module.AbstractModule;
import com.alvitra.sef.mf.admin.module.ModuleException;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.udp.MulticastConnection;
import com.alvitra.sef.network.udp.MulticastConnectionHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

abstract class AbstractDiscoveryModule extends AbstractModule implements DiscoveryModule {

    // Module parameters
    String
        fabricDirectory = "DirectoryTable.xdo";

    boolean
        multicastEnabled = false;

    String
        multicastAddress = "230.0.0.0:8888";

    /**
     * Measured in seconds, since doWait multiplies it by 1000; 0 makes discover skip the multicast
     * round even when multicast is enabled.
     */
    long
        multicastWaitingTime = 0;

    // Module specific properties
    FabricContext
        context;

    DirectoryTable
        directoryTable;

    /**
     * Rebuilt on each discover call as a copy of directoryTable, so merged peer data never touches
     * the persisted table.
     */
    DirectoryTable
        compositeDirectoryTable;

    MacroProcessor
        macroProcessor;

    /**
     * Null whenever discovery is stopped; stopMulticastDiscovery relies on this to make repeated
     * stops harmless.
     */
    MulticastConnection
        multicastConnection;

    /**
     * Created lazily on the first start and then reused across restarts, so peers see the same id
     * for the life of the module.
     */
    byte[]
        multicastUniqueId;

    /**
     * processResponse only accepts packets while this is true, that is, during the wait inside
     * discover.
     */
    boolean
        multicastDiscoveryInProgress = false;

    boolean
        multicastHasResponse = false;

    // Protocol definition
    static final byte
        REQUEST = 0,
        RESPONSE = 1;

    // Implementation
    @Override
    public void init(FabricContext context, Map<String, String> parameters) throws ModuleException {

        // Must be set before any serialize or deserialize call, since both go through the
        // context's serializer.
        this.context = context;

        parseParameters(parameters);

        // Passing true means an invalid path falls back to the default file instead of throwing.
        DirectoryTable directoryTable = readDirectoryTable(true);
        
        doSetDirectoryTable(directoryTable != null ? directoryTable : new DirectoryTable());

        if (multicastEnabled)
            startMulticastDiscovery();

    }
    
    /**
     * The table is bound to this module and the macro processor before it becomes visible through
     * getDirectoryTable.
     */
    private void doSetDirectoryTable(DirectoryTable directoryTable) {
        directoryTable.init(this, macroProcessor);
        this.directoryTable = directoryTable;
    }

    /**
     * Missing keys keep their defaults; a malformed waiting time is only logged and the previous
     * value stays, whereas setParameter throws for the same input.
     */
    protected void parseParameters(Map<String, String> parameters) {
        
        if (parameters == null)
            return;
        
        if (parameters.containsKey("multicastEnabled"))
            this.multicastEnabled = Boolean.parseBoolean(parameters.get("multicastEnabled"));
        
        if (parameters.containsKey("multicastAddress"))
            this.multicastAddress = resolveParameter(parameters.get("multicastAddress"));
        
        if (parameters.containsKey("multicastWaitingTime")) {
            try {
                this.multicastWaitingTime = Long.parseLong(parameters.get("multicastWaitingTime"));
            } catch (NumberFormatException e) {
                Trace.logException(this, e, true);
                Trace.logError(this, "Parameter 'multicastWaitingTime' has invalid format.");
            }
        }
        
        if (parameters.containsKey("fabricDirectory"))
            this.fabricDirectory = resolveParameter(parameters.get("fabricDirectory"));
        
    }

    @Override
    public void destroy() {
        stopMulticastDiscovery();
    }

    /**
     * Parameter names are matched case-insensitively; an unknown name throws a ModuleException
     * with code 6008.
     */
    @Override
    public void setParameter(String name, String value) throws ModuleException {
        
        if (name.equalsIgnoreCase("fabricDirectory")) {
            
            String oldFabricDirectory = this.fabricDirectory;
            this.fabricDirectory = resolveParameter(value);
            try {
                DirectoryTable directoryTable = readDirectoryTable(false);
                // The existing table object is updated in place, so holders of getDirectoryTable
                // see the new content; a null read (missing or unreadable file) leaves it
                // unchanged.
                if (directoryTable != null)
                    this.directoryTable.replace(directoryTable);
            } catch (ModuleException e) {
                // Restores the previous path so that a rejected path is never kept.
                this.fabricDirectory = oldFabricDirectory;
                throw e;
            }
            
                
        } else  if (name.equalsIgnoreCase("multicastEnabled")) {
            
            boolean newMulticastEnabled = Boolean.parseBoolean(value);
            // The connection is only started or stopped on a real change of state, so setting the
            // same value twice does nothing.
            if (newMulticastEnabled && !multicastEnabled)
                startMulticastDiscovery();
            else if (!newMulticastEnabled && multicastEnabled)
                stopMulticastDiscovery();
            this.multicastEnabled = newMulticastEnabled;
            
        } else  if (name.equalsIgnoreCase("multicastAddress")) {
            
            this.multicastAddress = resolveParameter(value);
            // Restarting is needed because the connection is bound to the address given when it
            // was created.
            if (multicastEnabled) {
                stopMulticastDiscovery();
                startMulticastDiscovery();
            }
            
        } else  if (name.equalsIgnoreCase("multicastWaitingTime")) {
            
            try {
                this.multicastWaitingTime = Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ModuleException(6006,
                                          "Invalid parameter '" + name + "'.", e); 
            }
            
        } else {
            throw new ModuleException(6008, "Unknown parameter '" + name + "'.");
        }

    }

    /**
     * Returns the value unchanged; every path and address parameter passes through here before it
     * is stored.
     */
    String resolveParameter(String parameter) {
        return parameter;
    }

    @Override
    public DirectoryTable getDirectoryTable() {
        return directoryTable;
    }

    @Override
    public void onDirectoryTableUpdate() {
        // Do nothing 
    }

    /**
     * Returns null when the path is empty, when the file is missing (a new one is written
     * instead), or when reading fails (logged). On init an invalid path is reset to the default
     * and recorded in the configuration; otherwise it throws.
     */
    private DirectoryTable readDirectoryTable(boolean onInit) throws ModuleException {
        
        DirectoryTable directoryTable = null;
        
        if (!fabricDirectory.isEmpty()) {
            File file = new File(this.fabricDirectory);
            if (!isValidFile(file)) {
                if (!onInit) {
                    throw new DiscoveryModuleException("Path '" + fabricDirectory + "' is invalid.");
                } else {
                    Trace.logInfo(this, "WARNING: Path '" + fabricDirectory + "' is invalid. Parameter 'fabricDirectory' is set to default value.");
                    this.fabricDirectory = "DirectoryTable.xdo";
                    ((DiscoveryModuleConfiguration)configuration).doSetParameter("fabricDirectory", fabricDirectory);
                    file = new File(this.fabricDirectory);
                }
            }
            if (file.exists()) {
                try {
                    Trace.logDebug(this, "Reading Directory Table from file '" + this.fabricDirectory + "'.");
                    directoryTable = DiscoveryModuleFactory.readDirectoryTable(this.fabricDirectory);
                    // A table in which any node role reports an old version is written straight
                    // back, so the file moves to the current format.
                    if (isUpdateNeeded(directoryTable))
                        DiscoveryModuleFactory.writeDirectoryTable(directoryTable, this.fabricDirectory);
                    Trace.logInfo(this, "Directory Table obtained from file '" + this.fabricDirectory + "'.");
                } catch (FabricException e) {
                    // The flag passed for the trace is false only when the failure was caused by a
                    // FileNotFoundException.
                    Trace.logException(this, e, !(e.getCause() instanceof FileNotFoundException));
                    Trace.logError(this, "Reading Directory Table from file '" + this.fabricDirectory + "' failed.");
                }
            } else {
                writeNewDirectoryTable();
            }
        }
        
        return directoryTable;
        
    }

    /**
     * Null tables or null node lists count as needing no update.
     */
    private boolean isUpdateNeeded(DirectoryTable directoryTable) {
        return directoryTable != null && directoryTable.nodes != null &&
            directoryTable.nodes
                .stream()
                .anyMatch(d -> d.getRole() != null && d.getRole().isOldVersion());
    }

    /**
     * Writes the current table, or an empty one if none is loaded yet, so a missing file exists
     * afterwards.
     */
    void writeNewDirectoryTable() {
        try {
            Trace.logInfo(this, "WARNING: File '" + fabricDirectory + "' is not found and will be created.");
            Trace.logDebug(this, "Writing " + (directoryTable != null ? "existing" : "empty") + " Directory Table to '" + this.fabricDirectory + "'...");
            DiscoveryModuleFactory.writeDirectoryTable(directoryTable != null ? directoryTable : new DirectoryTable(), this.fabricDirectory);
            Trace.logInfo(this, "Directory Table written to file '" + this.fabricDirectory + "'.");
        } catch (FabricException e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Writing Directory Table to file '" + this.fabricDirectory + "' failed.");
        }
    }

    /**
     * An existing path must be a regular file; a missing one is valid only when its parent
     * directory exists. For example, "x/y.xdo" with no "x" fails. The absolute form gives a bare
     * name such as "DirectoryTable.xdo" the working directory as its parent.
     */
    private static boolean isValidFile(File file) {
        if (file.exists())
            return file.isFile();
        else {
            file = file.getAbsoluteFile();
            return file.getParentFile() != null && file.getParentFile().isDirectory(); 
        }
    }

    /**
     * Holds an exclusive file lock for the whole read-compare-write, so another writer of the same
     * file cannot interleave. A table that equals the file's content is not rewritten.
     */
    void writeDirectoryTable() {
        
        RandomAccessFile raf = null;
        FileLock lock = null;

        try {

            if (!this.fabricDirectory.isEmpty()) {
                
                DirectoryTable directoryTable = this.directoryTable != null ? this.directoryTable : new DirectoryTable();
                
                File file = new File(this.fabricDirectory);
                raf = new RandomAccessFile(file, "rw");
                // If the lock is not obtained within the 5000 limit, nothing is written and only
                // an error is logged.
                lock = FileIOUtils.tryLock(raf.getChannel(), 5000);

                if (lock != null) {
                    if (raf.length() > 0) {
                        // Check if identical directory table already exists in this file
                        DirectoryTable oldDirectryTable = DiscoveryModuleFactory.readDirectoryTable(file.getCanonicalPath(),
                                new FileInputStream(raf.getFD()));
                        if (directoryTable.equals(oldDirectryTable)) {
                            // Null here marks that the file already holds an identical table and
                            // must be left alone.
                            directoryTable = null;
                        }
                    }
                    if (directoryTable != null) {
                        // Write new directory table to file
                        raf.setLength(0);
                        raf.seek(0);
                        DiscoveryModuleFactory.writeDirectoryTable(directoryTable,
                                file.getCanonicalPath(), new FileOutputStream(raf.getFD()));
                    }
                } else {
                    Trace.logError(this, "Access to file '" + file.getCanonicalPath() + "' locked.");
                }

            }

        } catch (Exception e) {
            
            Trace.logException(this, e, true);
            Trace.logError(this, "Writing Directory Table to the file '" + this.fabricDirectory + "' failed.");
        
        } finally {
            
            // The lock is released before the file is closed; close errors are ignored so they
            // cannot mask an earlier failure.
            try {
                if (lock != null && lock.isValid()) {
                    lock.close();
                }
                if (raf != null && raf.getChannel().isOpen()) {
                    raf.close();
                }
            } catch (IOException ignored) {}
            
        }
        
    }

    DirectoryTable getCompositeDirectoryTable() {
        return compositeDirectoryTable;
    }

    private void startMulticastDiscovery() {
        
        try {
            
            Trace.logDebug(this, "Starting multicast discovery...");
            
            if (multicastUniqueId == null)
                multicastUniqueId = makeMulticastUniqueId();

            // The handler's onPacket is the entry point for all incoming multicast packets.
            multicastConnection = new MulticastConnection(new Address(this.multicastAddress), new ConnectionHandler());
            multicastConnection.open();
            
            Trace.logInfo(this, "Multicast discovery started.");
            
        } catch (Exception e) {
            Trace.logException(AbstractDiscoveryModule.class, e, true);
            Trace.logError(AbstractDiscoveryModule.class, "Starting multicast discovery failed.");
            // Turning the flag off on failure makes discover skip sending on a connection that was
            // never opened.
            multicastEnabled = false;
        }

    }

    abstract byte[] makeMulticastUniqueId();

    private void stopMulticastDiscovery() {
        
        if (multicastConnection != null) {
            multicastConnection.close();
            multicastConnection = null;
            Trace.logInfo(this, "Multicast discovery stopped.");
        }

    }

    @Override
    public synchronized List<DiscoveryLink> discover() {
        
        Trace.logInfo(this, "Locating active fabric nodes...");
        // The copy is made before any request is sent, so responses that arrive are merged into
        // this round's table.
        this.compositeDirectoryTable = new DirectoryTable(directoryTable);

        try {

            if (multicastEnabled && multicastWaitingTime > 0) {
                multicastConnection.send(createRequest());
                Trace.logDebug(this, "Multicast request sent. Waiting for response...");
                // For example, a waiting time of 3 blocks for up to 3000 ms while responses are
                // merged.
                doWait(multicastWaitingTime);
                if (!multicastHasResponse)
                    Trace.logDebug(this, "No non-empty multicast responses received.");
                // Cleared so the next discover call starts a fresh check.
                multicastHasResponse = false;
            }

        } catch (Exception e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Multicast discovery failed.");
        }

        Trace.logInfo(this, "Locating active fabric nodes completed.");

        return getDiscoveryResult();

    }

    /**
     * wait releases this monitor, including the hold taken by the synchronized discover, so
     * processResponse can run while the caller sleeps; an interrupt just ends the wait early.
     */
    private synchronized void doWait(long timeout) {
        this.multicastDiscoveryInProgress = true;
        try {
            wait(timeout * 1000);
        } catch (InterruptedException ignored) {}
        this.multicastDiscoveryInProgress = false;
    }

    abstract List<DiscoveryLink> getDiscoveryResult();

    private class ConnectionHandler implements MulticastConnectionHandler {

        @Override
        public void onOpen(MulticastConnection connection) throws FabricException { }

        @Override
        public void onClose(MulticastConnection connection) { }

        @Override
        public void onFailure(MulticastConnection connection) { }

        /**
         * The first byte selects the message type; unknown types are ignored, and any parsing
         * error is rethrown as a FabricException.
         */
        @Override
        public void onPacket(byte[] packet) throws FabricException {

            ByteBuffer packetBuffer = ByteBuffer.wrap(packet);

            try {

                byte type = packetBuffer.get();

                switch (type) {

                    case REQUEST:
                        processRequest(packetBuffer);
                        break;

                    case RESPONSE:
                        processResponse(packetBuffer);
                        break;

                    default:
                        /* do nothing */

                }

            } catch (Exception e) {
                throw new FabricException(e);
            }

        }

    }

    /**
     * Layout: type byte, requester type byte, then the raw id bytes with no length prefix. For
     * example, a 36-byte id gives a 38-byte packet.
     */
    private byte[] createRequest() throws FabricException {
        ByteBuffer result = ByteBuffer.allocate(2 + multicastUniqueId.length);
        result
            .put(REQUEST)
            .put(getRequesterType())
            .put(multicastUniqueId)
            .flip();
        return result.array();
    }

    abstract byte getRequesterType();

    void processRequest(ByteBuffer buffer) throws Exception {
        // Do nothing
    }

    /**
     * Expects a 4-byte id length, the id, then a serialized node map taking up the rest. Packets
     * outside a wait are dropped, and so are those carrying this module's own id; the rest are
     * merged into the composite table.
     */
    synchronized void processResponse(ByteBuffer buffer) throws Exception {

        if (multicastDiscoveryInProgress) {
            
            byte[] responseUniqueId = new byte[buffer.getInt()];
            buffer.get(responseUniqueId);
            
            if (!Arrays.equals(multicastUniqueId, responseUniqueId)) {
                
                byte[] nodeMapBytes = new byte[buffer.remaining()];
                buffer.get(nodeMapBytes);
                compositeDirectoryTable.merge((Map) deserialize(nodeMapBytes), false);
                
            }

        }
    }

    /**
     * Any serializer failure is wrapped in a FabricException, so callers handle a single exception
     * type.
     */
    byte[] serialize(Object object) throws FabricException {
        try {
            return context.getJSerializer().serialize(object);
        } catch (Exception e) {
            throw new FabricException(e);
        }
    }

    Object deserialize(byte[] bytes) throws FabricException {
        try {
            return context.getJSerializer().deserialize(bytes);
        } catch (Exception e) {
            throw new FabricException(e);
        }
    }

}

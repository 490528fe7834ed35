/*
 * Claims and inspects ownership of a managed node through a ManagementNode file in that node's
 * cache directory. The file is opened with RandomAccessFile, and copyObject and checkObject take
 * an exclusive non-blocking lock on its channel. copyObject writes the object when no file exists.
 * Otherwise it reads the file and throws if another management node's name is stored. getObject
 * reads without locking, and removeObject deletes the file. All reading and writing uses the
 * "RuntimeCache$Serializer" serializer from the runtime context.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

class ManagementNodeFactory extends AbstractRuntimeFactory {

    static void copyObject(ManagementNode obj, ManagedNode nodeDescr) throws Exception {
        File            objFile         = getObjectFile(nodeDescr, true);
        // Existence must be recorded before the "rw" open, because that open creates a missing
        // file.
        boolean         objFileExists   = objFile.exists();
        RandomAccessFile objFileRaf      = new RandomAccessFile(objFile, "rw");
        FileLock        objFileLock     = getObjectFileLock(objFile, objFileRaf, nodeDescr);
        try {
            if (objFileExists) {
                checkExistingObject(obj, nodeDescr, objFileRaf);
            } else {
                writeObject(obj, objFileRaf, getSerializer());
            }
        } finally {
            objFileLock.release();
            objFileRaf.close();
        }
    }

    static void removeObject(ManagedNode nodeDescr) {
        File objFile = getObjectFile(nodeDescr, false);
        if (objFile.exists()) {
            objFile.delete();
            if (objFile.exists()) {
                Trace.logError(ManagementNodeFactory.class, "Removing file '" + objFile.getAbsolutePath() + "' failed.");
            }
        }
    }

    /**
     * Both branches resolve to objects/ plus NAMESPACE and OBJECT_NAME under the node's cache.
     * Only the creating branch goes through Utils.createTFCache and makes missing directories. The
     * other branch builds the ".tfcache" path directly and creates nothing.
     */
    private static File getObjectFile(ManagedNode nodeDescr, boolean createRootCacheDirIfNone) {
        File nodeDir = (createRootCacheDirIfNone ?
                        new File(Utils.createTFCache(nodeDescr.getDir()), "objects/" + ManagementNode.NAMESPACE) :
                        new File(new File(nodeDescr.getDir(), ".tfcache"), "objects/" + ManagementNode.NAMESPACE));
        if (createRootCacheDirIfNone) {
            if (!nodeDir.exists()) {
                nodeDir.mkdirs();
            }
        }
        return new File(nodeDir, ManagementNode.OBJECT_NAME);
    }

    /**
     * tryLock returns at once. A null lock means another process holds an overlapping lock, which
     * is reported as the node possibly already running. An IOException is wrapped in
     * FabricException.
     */
    static FileLock getObjectFileLock(File objFile, RandomAccessFile objFileRaf, ManagedNode nodeDescr) throws FabricException {
        try {
            FileLock lock = objFileRaf.getChannel().tryLock();
            if (lock == null) {
                throw new FabricException("Opening '" + objFile.getAbsolutePath() + "' failed.\n       Probably node " + nodeDescr.getName() + " is already running.");
            }
            return lock;
        } catch (IOException e) {
            throw new FabricException("Locking '" + objFile.getAbsolutePath() + "' failed.", e);
        }
    }

    /**
     * Does nothing when no file exists. Otherwise it throws if the lock is held elsewhere or the
     * stored name differs from obj's name.
     */
    static void checkObject(ManagementNode obj, ManagedNode nodeDescr) throws Exception {
        File objFile = getObjectFile(nodeDescr, false);
        if (objFile.exists()) {
            RandomAccessFile objFileRaf = new RandomAccessFile(objFile, "rw");
            getObjectFileLock(objFile, objFileRaf, nodeDescr);
            checkExistingObject(obj, nodeDescr, objFileRaf);
        }
    }

    /**
     * Reads without taking the lock and returns null when the file is absent.
     */
    static ManagementNode getObject(ManagedNode nodeDescr) throws Exception {
        File objFile = getObjectFile(nodeDescr, false);
        if (objFile.exists()) {
            RandomAccessFile objFileRaf = new RandomAccessFile(objFile, "rw");
            try {
                return readObject(objFileRaf, getSerializer());
            } finally {
                objFileRaf.close();
            }
        }
        return null;
    }

    /**
     * Unreadable content is logged and overwritten with obj, so the name comparison that follows
     * then passes. A readable file naming a different management node throws a FabricException
     * that includes that name.
     */
    private static void checkExistingObject(ManagementNode obj, ManagedNode nodeDescr, RandomAccessFile objFileRaf) throws Exception {
        final XSerializer  serializer = getSerializer();
        ManagementNode existingObject;
        try {
            existingObject = readObject(objFileRaf, serializer);
        } catch (Exception e) {
            Trace.logException(ManagementNodeFactory.class, e, false);
            Trace.logError(ManagementNodeFactory.class, "Obtaining existing ManagementNode object failed. Trying to copy new object...");
            existingObject = writeObject(obj, objFileRaf, serializer);
        }
        if (!obj.getName().equals(existingObject.getName())) {
            throw new FabricException("Node " + nodeDescr.getName() + " already managed by other management node (" + existingObject.getName() + ").");
        }
    }

    /**
     * The file is truncated and the position reset before writing, so shorter new content leaves
     * no old bytes behind. The bytes use the platform default charset. Returning obj lets callers
     * treat the written object as the existing one.
     */
    static <T> T writeObject(T obj, RandomAccessFile objFileRaf, XSerializer serializer) throws FabricException {
        try {
            String objStr = serializer.serialize(obj);
            objFileRaf.setLength(0);
            objFileRaf.seek(0);
            objFileRaf.write(objStr.getBytes());
            return obj;
        } catch (Exception e) {
            throw new FabricException("Copying " + obj.getClass().getSimpleName() + " object failed.", e);
        }
    }

    private static ManagementNode readObject(RandomAccessFile objFileRaf, XSerializer serializer) throws Exception {
        // The buffer is sized from the full file length and filled from the current position,
        // which is 0 on a freshly opened file.
        byte[] bytes = new byte[(int)objFileRaf.length()];
        objFileRaf.readFully(bytes);
        return (ManagementNode)serializer.deserialize(bytes);
    }

    private static XSerializer getSerializer() {
        // The serializer is looked up by name each time from the runtime context's XSerializer
        // factory.
        return getContext().getXSerializerFactory().lookupSerializer("RuntimeCache$Serializer");
    }
}

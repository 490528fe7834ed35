/*
 * Writes and deletes a FabricCluster object file at a fixed path inside a managed node's
 * directory. copyObject opens the file read-write, takes a lock through ManagementNodeFactory and
 * serializes with the serializer registered as RuntimeCache$Serializer. removeObject deletes the
 * file if it is present and logs an error when it still exists afterwards.
 */
package com.alvitra.tools.mnode;

import com.alvitra.Trace;
import com.alvitra.sef.exchange.FabricCluster;
import com.alvitra.sef.exchange.FabricClusterFactory;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

class MNodeFabricClusterFactory extends FabricClusterFactory {

    //-- Protected Constants
    protected static final String OBJECT_XDO = OBJECT_NAME + ".xdo";
    protected static final String OBJECT_DIR = ".tfcache/objects//sys/exchange";
    protected static final String OBJECT_FULL_PATH = OBJECT_DIR + "/" + OBJECT_XDO;

    static void copyObject(FabricCluster object, ManagedNode targetNode) throws Exception {
        File objectFile = getObjectFile(targetNode);
        // RandomAccessFile in "rw" mode creates the file when it does not exist.
        RandomAccessFile ra = new RandomAccessFile(objectFile, "rw");
        FileLock lock = ManagementNodeFactory.getObjectFileLock(objectFile,ra,targetNode);
        try
        {
            ManagementNodeFactory.writeObject(object, ra, getContext().getXSerializerFactory().lookupSerializer("RuntimeCache$Serializer"));
        }
        finally
        {
            // The lock is released before the file is closed, even when the write throws.
            lock.release();
            ra.close();
        }
    }

    static void removeObject(ManagedNode targetNode) {
        File objectFile = getObjectFile(targetNode);
        if (objectFile.exists()) {
            objectFile.delete();
            // File.delete reports failure through its return value, so a second exists check
            // detects a file that was not removed.
            if (objectFile.exists())
              Trace.logError(MNodeFabricClusterFactory.class, "Removing file '"+objectFile.getAbsolutePath()+"' failed.");
        }
    }

    private static File getObjectFile(ManagedNode targetNode) {
        return new File(targetNode.getDir(), OBJECT_FULL_PATH);
    }

}

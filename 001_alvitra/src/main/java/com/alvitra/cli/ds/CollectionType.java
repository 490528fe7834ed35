/*
 * Maps each supported collection type to the class that implements it. getCollectionClass lets
 * callers reach that class from the constant. Each constant passes its class literal to the
 * private constructor once, when the enum loads.
 */
package com.alvitra.cli.ds;

/**
 * Enumeration of the supported collection types in Dataspace environment.
 */
public enum CollectionType {

    TABLE (com.alvitra.cli.ds.collection.Table.class),
    EVENT_TABLE (com.alvitra.cli.ds.collection.EventTable.class),
    MAP (com.alvitra.cli.ds.collection.Map.class),
    VIEW (com.alvitra.cli.ds.collection.View.class),
    VTABLE (com.alvitra.cli.ds.collection.VirtualTable.class),
    QUEUE (com.alvitra.cli.ds.collection.Queue.class),
    BLOCKING_QUEUE (com.alvitra.cli.ds.collection.BlockingQueue.class),
    EVENT_QUEUE (com.alvitra.cli.ds.collection.EventQueue.class),
    PROCESS_QUEUE (com.alvitra.cli.ds.collection.ProcessQueue.class),
    MESSAGE_QUEUE (com.alvitra.cli.ds.collection.MessageQueue.class),
    AUDIT_QUEUE (com.alvitra.cli.ds.collection.AuditQueue.class),
    FILE_TABLE (com.alvitra.cli.ds.collection.FileTable.class),
    FUNCTION_TABLE (com.alvitra.cli.ds.collection.FunctionTable.class),
    DIRECTORY_TABLE (com.alvitra.cli.ds.collection.DirectoryTable.class),
    SOURCE_STREAM (com.alvitra.cli.ds.collection.SourceStream.class),
    JOURNAL_FILE_TABLE (com.alvitra.cli.ds.collection.JournalFileTable.class),
    /**
     * Shares JournalFileTable.class with JOURNAL_FILE_TABLE. A lookup from class back to constant
     * therefore cannot tell these two apart, and the constant itself must be kept.
     */
    JOURNAL_FILE_QUEUE (com.alvitra.cli.ds.collection.JournalFileTable.class),
    SNAPSHOT_TABLE (com.alvitra.ds.schema.table.SnapshotDataspaceTable.class),
    LOG_FILE_TABLE (com.alvitra.cli.ds.collection.LogFileTable.class),
    SEMAGRAPTH_TABLE (com.alvitra.cli.ds.collection.SemagraphTable.class);
    
    /**
     * The constructor always sets this field, so the null initializer never survives past enum
     * loading.
     */
    private Class<?> collectionClass = null;
    
    private CollectionType(Class<?> clazz) 
    {
    	collectionClass = clazz;
    }
    
    /**
     * Returns the project class, not a JDK type: MAP.getCollectionClass() yields
     * com.alvitra.cli.ds.collection.Map rather than java.util.Map.
     */
    public Class<?> getCollectionClass()
    {
    	return collectionClass;
    }
}

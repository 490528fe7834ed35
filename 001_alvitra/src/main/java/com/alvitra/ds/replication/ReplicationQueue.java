/*
 * Declares the contract for a replication queue, together with its settings holder and helpers
 * that build and strip queue names. Queue settings use -1 or null to mean "not set": the
 * no-argument constructor marks nearly everything unset, mergeFrom fills the gaps from another
 * settings object, and initWithDefaults fills whatever is still unset from the constants. The
 * static helpers compose names as prefix, optional lower-cased dataspace type, dataspace name and
 * source name, joined by dots. Those names can be wrapped with a node name or with "RDS.[...]",
 * and removeDataspaceTypeFromName takes the type segment back out.
 */
package com.alvitra.ds.replication;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.jfq.FileQueueTransactionFilePersistent;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.moderator.RequestConsumerReference;

import java.util.List;
import java.util.Map;

public interface ReplicationQueue
{
   /**
    * First dot-separated segment of every name built by getQueueName; removeDataspaceTypeFromName
    * skips it before looking for a dataspace type.
    */
   public static final String QUEUE_PREFIX = "rsq";

   public enum QueueType
   {
      DATASPACE, JOURNAL_FILE;

      /**
       * Returns the keyword spelling of the type, where JOURNAL_FILE becomes two words separated
       * by a space. The default branch returns null and is only reached by a constant not listed
       * in the switch.
       */
      public String ddlName()
      {
         switch (this)
         {
            case DATASPACE:
               return "DATASPACE";
            case JOURNAL_FILE:
               return "JOURNAL FILE";
            default:
               return null;
         }
      }
   }

   /**
    * Field initializers hold the defaults, but the no-argument constructor overwrites them with -1
    * or null, so a freshly built object reads as unset. Because -1 is the unset marker, a real
    * value of -1 cannot be stored in any numeric field.
    */
   public static class ReplicationQueueSettings
   {
      public static final int DEFAULT_BATCH_SIZE = 1000;
      public static final int DEFAULT_QUEUE_MAX_SIZE = 0;
      public static final long DEFAULT_BATCH_INTERVAL = 1000;
      /**
       * The long cast makes the multiplication run in long; the result is 1000 * 20 = 20000.
       */
      public static final long DEFAULT_BATCH_INTERVAL_ERROR = (long)1000 * 20;
      /**
       * 128 * 1024 * 1024 = 134217728, which still fits in an int.
       */
      public static final int DEFAULT_QUEUE_FILE_MAX_SIZE = (int)(128 * 1024 * 1024);
      public static final int DEFAULT_WRITE_BUFFER_SIZE = (int)(16 * 1024);
      public static final long DEFAULT_WRITE_FLUSH_DELAY = 500;
      public static final FileQueueTransactionFilePersistent.TransactionPersistentType DEFAULT_TRANSACTION_PERSISTENCE_TYPE
         = FileQueueTransactionFilePersistent.TransactionPersistentType.NONE;

      /**
       * The no-argument constructor does not reset this field, so it stays JOURNAL_FILE. The null
       * checks on type therefore only matter when null was set explicitly or copied in.
       */
      public QueueType type = QueueType.JOURNAL_FILE;
      public int batchSize = DEFAULT_BATCH_SIZE;
      public long batchInterval = DEFAULT_BATCH_INTERVAL;
      public long batchIntervalError = DEFAULT_BATCH_INTERVAL_ERROR;
      public long queueMaxSize = DEFAULT_QUEUE_MAX_SIZE;
      public long queueFileMaxFileSize = DEFAULT_QUEUE_FILE_MAX_SIZE;
      public long queueFileWriteBufferSize = DEFAULT_WRITE_BUFFER_SIZE;
      public long queueFileWriteFlushDelay = DEFAULT_WRITE_FLUSH_DELAY;
      public FileQueueTransactionFilePersistent.TransactionPersistentType transactionPersistenceType = DEFAULT_TRANSACTION_PERSISTENCE_TYPE;

      public ReplicationQueueSettings()
      {
         batchSize = -1;
         batchInterval = -1;
         batchIntervalError = -1;
         queueMaxSize = -1;
         queueFileMaxFileSize = -1;
         queueFileWriteBufferSize = -1;
         queueFileWriteFlushDelay = -1;
         transactionPersistenceType = null;
      }

      /**
       * Copies every field one by one; all of them are primitives or enum constants, so the copy
       * shares no mutable state with the original.
       */
      public ReplicationQueueSettings(ReplicationQueueSettings settings)
      {
         type = settings.type;
         batchSize = settings.batchSize;
         batchInterval = settings.batchInterval;
         batchIntervalError = settings.batchIntervalError;
         queueMaxSize = settings.queueMaxSize;
         queueFileMaxFileSize = settings.queueFileMaxFileSize;
         queueFileWriteBufferSize = settings.queueFileWriteBufferSize;
         queueFileWriteFlushDelay = settings.queueFileWriteFlushDelay;
         transactionPersistenceType = settings.transactionPersistenceType;
      }

      /**
       * Replaces each unset field with its constant. Calling it a second time changes nothing,
       * because no field is still -1 or null.
       */
      public void initWithDefaults()
      {
         if (type == null) type = QueueType.JOURNAL_FILE;
         if (batchSize == -1) batchSize = DEFAULT_BATCH_SIZE;
         if (batchInterval == -1) batchInterval = DEFAULT_BATCH_INTERVAL;
         if (batchIntervalError == -1) batchIntervalError = DEFAULT_BATCH_INTERVAL_ERROR;
         if (queueMaxSize == -1) queueMaxSize = DEFAULT_QUEUE_MAX_SIZE;
         if (queueFileMaxFileSize == -1) queueFileMaxFileSize = DEFAULT_QUEUE_FILE_MAX_SIZE;
         if (queueFileWriteBufferSize == -1) queueFileWriteBufferSize = DEFAULT_WRITE_BUFFER_SIZE;
         if (queueFileWriteFlushDelay == -1) queueFileWriteFlushDelay = DEFAULT_WRITE_FLUSH_DELAY;
         if (transactionPersistenceType == null) transactionPersistenceType = DEFAULT_TRANSACTION_PERSISTENCE_TYPE;
      }

      /**
       * Fills only the fields still unset here and leaves values already set untouched. For
       * example, a batchSize of -1 with from.batchSize 500 becomes 500, while a batchSize of 200
       * stays 200. A field unset in both objects stays -1, so call initWithDefaults afterwards to
       * be sure every field holds a value.
       */
      public void mergeFrom(ReplicationQueueSettings from)
      {
         if (type == null) type = from.type;
         if (batchSize == -1) batchSize = from.batchSize;
         if (batchInterval == -1) batchInterval = from.batchInterval;
         if (batchIntervalError == -1) batchIntervalError = from.batchIntervalError;
         if (queueMaxSize == -1) queueMaxSize = from.queueMaxSize;
         if (queueFileMaxFileSize == -1) queueFileMaxFileSize = from.queueFileMaxFileSize;
         if (queueFileWriteBufferSize == -1) queueFileWriteBufferSize = from.queueFileWriteBufferSize;
         if (queueFileWriteFlushDelay == -1) queueFileWriteFlushDelay = from.queueFileWriteFlushDelay;
         if (transactionPersistenceType == null) transactionPersistenceType = from.transactionPersistenceType;
      }
   }

   public void compile(Session parentSession, SchemaObject owner);

   public void compileInternalStatements(Session session);

   public void open(Session session);

   public void close();

   public void destroy();

   public void onRename(Session session);

   public Table getReplicationQueueStorage();

   public void enqueue(Session session, ReplicationDataTransaction transactionData);

   public void commit();

   public void rollback();

   public void onAfterCommit();

   public void attachOrUpdateReplica(ReplicationRequest request, RequestConsumerReference eventConsumerRef);

   public void attachReplica(ReplicaInfo replicaInfo, RequestConsumerReference eventConsumerRef);

   public boolean detachReplica(ReplicationEntityName replicaEntityName, long replicationId, boolean forceDrop);

   public List<ReplicaInfo> listAttachedReplicas();

   public int deleteAcknowledgedDataFromReplicationQueue(Session session, Statement deleteStatement);

   public long getLastTimeQueueCleaned();

   public ReplicationSource.ReplicationError getReplicationErrors();

   public Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> getMetricsReportMap();

   public void resetDeliveryMetrics();

   public void alterReplicationQueue(ReplicationQueueSettings replicationQueueAlterSettings);

   /**
    * For example, ("ds1", "src") gives "rsq.ds1.src".
    */
   public static String getQueueName(String dsName, String sourceName)
   {
      return QUEUE_PREFIX + "." + dsName + "." + sourceName;
   }

   public static String getQueueName(String dsType, String dsName, String sourceName)
   {
      // A non-null type is lower-cased and placed before the dataspace name; a null type gives the
      // same result as the two-argument form. For example, ("ABC", "ds1", "src") gives
      // "rsq.abc.ds1.src".
      return getQueueName((dsType != null ? (dsType.toLowerCase() + ".") : "") + dsName, sourceName);
   }

   public static String getQueueFullNameNoNodeName(String dsName, String sourceName)
   {
      // For example, ("ds1", "src") gives "RDS.[rsq.ds1.src]".
      return "RDS.[" + getQueueName(dsName, sourceName) + "]";
   }

   public static String getQueueFullName(String nodeName, String dsType, String dsName, String sourceName)
   {
      return nodeName + "://" + getQueueName(dsType, dsName, sourceName);
   }

   public static String removeDataspaceTypeFromName(String name)
   {
      // Advances startIndex past each optional wrapper in turn, in the order node prefix, "RDS.",
      // "[" and then the queue prefix. Only the dataspace type segment is then cut out, and
      // everything before startIndex is kept unchanged.
      int startIndex = 0;

      int pos = name.indexOf("://");
      if (pos > 0)
         startIndex = pos + "://".length();

      if (name.substring(startIndex).startsWith("RDS."))  //Remove RDS.
         startIndex += 4;

      if (name.substring(startIndex).startsWith("["))
         startIndex += 1;

      if (name.substring(startIndex).startsWith(QUEUE_PREFIX + "."))
         startIndex += (QUEUE_PREFIX + ".").length();

      int newStart = 0;
      if ((newStart = startsWithDataspaceType(name.substring(startIndex))) > 0)
      {
         name = name.substring(0, startIndex) + name.substring(startIndex + newStart);
      }
      return name;
   }

   public static int startsWithDataspaceType(String name)
   {
      // Lower-casing both the name and the three candidate prefixes makes the match
      // case-insensitive.
      name = name.toLowerCase();
      if (name.startsWith((DataspaceType.TSPACE.toString() + ".").toLowerCase()) ||
         name.startsWith((DataspaceType.QSPACE.toString() + ".").toLowerCase()) ||
         name.startsWith((DataspaceType.FSPACE.toString() + ".").toLowerCase()))
      {
         // Whichever of the three types matched, the returned skip length is always that of
         // FSPACE's string form plus one for the dot. A return of 0 means no type prefix was
         // found.
         return (DataspaceType.FSPACE.toString() + ".").length();
      }
      return 0;
   }
}

/*
 * Provides log.debug, log.error and log.info as dataspace functions that share one implementation
 * and differ only in their level-specific logMessage hooks. Each call takes a message and an
 * optional object; the object is serialized to XML or JSON and appended on a new line. The result
 * goes to the logger of the current dataspace schema, and to Trace when the schema or its logger
 * is missing. A DataspaceLogger receives the object name separately, while any other logger, and
 * Trace, receives one string prefixed with schema and object labels. Every call returns null.
 */
package com.alvitra.ds.trigger.event;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceLogger;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.omf.serializer.TextSerializer;
import com.alvitra.omf.xml.XSerializer;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionMetaData;
import com.alvitra.sef.evtrigger.function.expression.function.FunctionsUnitType;
import com.alvitra.sef.evtrigger.function.expression.function.LogFunctionsUnit;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

/**
 * Set of log management functions integrated in dataspaces.
 */
public class LogFunctionUnit extends FunctionUnit {

  LogFunctionUnit() {
    super(FunctionsUnitType.LOG);
    addEntry(new LogDebugEntry());
    addEntry(new LogErrorEntry());
    addEntry(new LogInfoEntry());
  }

  /**
   * Base class for log functions entries
   */
  abstract class AbstractLogFunctionUnitEntry extends AbstractFunctionUnitEntry {

    @Override
    public short[] getParameters() {
      return new short[]{786, 788, 842, 2, 774, 788, 842, 2,  774, 788, 772};
    }

    /**
     * Reports SQL_ALL_TYPES as the return type, whatever the argument expressions are.
     */
    @Override
    public Type resolveReturnDataType(Session session, Expression[] params) {
      return Type.SQL_ALL_TYPES;
    }

    @Override
    public Object getResult(Session session, Object[] args, Expression[] nodes) {
      // Argument 0 is the message, argument 1 the optional object and argument 2 the optional
      // format; a null message becomes the text "null" once it is appended below.
      String msg = null;
      String objectToSerialize = null;
      if (args[0] != null) {
        msg = args[0].toString();
      }
      if (args.length > 1) {
        if (args[1] != null) {
          Object toSerialize = args[1];
          // XML is the default when the format is absent or null. "json" in any case switches to
          // JSON and "xml" in any case keeps XML. Any other string, or a non-string, raises
          // DataspaceException before anything is logged.
          boolean toXml = true;
          if (args.length > 2) {
            if (args[2] != null) {
              Object format = args[2];
              if (!(format instanceof String)) {
                throw new DataspaceException("Invalid parameter value specified. Should be either 'xml' or 'json'.");
              } else {
                if (((String) format).equalsIgnoreCase("json")) {
                  toXml = false;
                } else if (!((String) format).equalsIgnoreCase("xml")) {
                  throw new DataspaceException("Invalid parameter '" + format + "' value specified. Should be either 'xml' or 'json'.");
                }
              }
            }
          }
          TextSerializer serializer;
          if (toXml) {
            // The XML serializer comes from the dataspace store's factory and writes the
            // SemanticType attribute under the name "class".
            XSerializerFactory factory = DataspaceStore.getContext().getXSerializerFactory();
            XSerializer xSerializer = factory.createSerializer("LogFunctionXmlSerializer");
            xSerializer.mapAttribute("SemanticType", "class");
            serializer = xSerializer;
          } else {
            serializer = HTTPUtils.getJsonSerializerForRest(DataspaceStore.getContext()).withPrettyPrint(true);
          }
          // If serialization fails, the error is traced and the message is still logged, without
          // the object text.
          try {
            objectToSerialize = serializer.serialize(toSerialize);
          } catch (Exception error) {
            Trace.logError(this, "Failed to serialize object log." + this.getName() + " function.", error);
          }
        }
      }
      // The object name comes from the session's RPL object when one is set; otherwise it is null
      // and no object label is added.
      String objectName = (session.sessionContext.rplObject != null) ? session.sessionContext.rplObject.getObjectName().name : null;
      StringBuilder aggrMessage = new StringBuilder();
      aggrMessage.append(msg);
      if (objectToSerialize != null) {
        aggrMessage.append('\n').
                append(objectToSerialize);
      }
      msg = aggrMessage.toString();

      // The logger is taken from the schema of the session's current dataspace; without a schema
      // there is no logger.
      DataspaceSchema ds = session.dataspaceStore.schemaManager.findSchema(session.currentDataspace.name);
      Logger logger = (ds != null) ? ds.getLogger() : null;
      if (logger instanceof DataspaceLogger) {
        logMessage((DataspaceLogger) logger, objectName, msg);
      } else {
        // For a schema of type T named sales, object Order and message "done", the line becomes
        // "[T/sales] [Order] done".
        StringBuilder formatMsg = new StringBuilder();
        if (ds != null) {
          formatMsg.append('[').
                  append(ds.getType()).append('/').
                  append(ds.getName()).
                  append("] ");
        }
        if (objectName != null) {
          formatMsg.append("[").
                  append(objectName).
                  append("] ");
        }
        formatMsg.append(msg);
        msg = formatMsg.toString();
        if (logger != null) {
          logMessage(logger, msg);
        } else {
          // With no logger at all, the Trace level follows the concrete entry class, and info is
          // the fallback.
          if (this instanceof LogDebugEntry) {
            Trace.logDebug(this, msg);
          } else if (this instanceof LogErrorEntry) {
            Trace.logError(this, msg);
          } else {
            Trace.logInfo(this, msg);
          }
        }
      }
      return null;
    }

    /**
     * Level-specific hooks: the first receives the fully prefixed message, the second receives the
     * object name and the message separately.
     */
    abstract void logMessage(Logger logger, String message);

    abstract void logMessage(DataspaceLogger logger, String objectName, String message);

  }

  /**
   * Implementation of log.debug function.
   */
  class LogDebugEntry extends AbstractLogFunctionUnitEntry {

    /**
     * Metadata is shared from the LogFunctionsUnit definitions; each entry below does the same.
     */
    @Override
    public FunctionMetaData getMetaData() {
      return LogFunctionsUnit.LogDebugFunction.metadata;
    }

    @Override
    public String getName() {
      return "debug";
    }

    @Override
    void logMessage(Logger logger, String message) {
      logger.logDebug(message);
    }

    @Override
    void logMessage(DataspaceLogger logger, String objectName, String message) {
      logger.logDebug(objectName, message);
    }

  }

  /**
   * Implementation of log.error function.
   */
  class LogErrorEntry extends AbstractLogFunctionUnitEntry {

    @Override
    public FunctionMetaData getMetaData() {
      return LogFunctionsUnit.LogErrorFunction.metadata;
    }

    @Override
    public String getName() {
      return "error";
    }

    @Override
    void logMessage(Logger logger, String message) {
      logger.logError(message);
    }

    @Override
    void logMessage(DataspaceLogger logger, String objectName, String message) {
      logger.logError(objectName, message);
    }

  }

  /**
   * Implementation of log.info function.
   */
  class LogInfoEntry extends AbstractLogFunctionUnitEntry {

    @Override
    public FunctionMetaData getMetaData() {
      return LogFunctionsUnit.LogInfoFunction.metadata;
    }

    @Override
    public String getName() {
      return "info";
    }

    @Override
    void logMessage(Logger logger, String message) {
      logger.logInfo(message);
    }

    @Override
    void logMessage(DataspaceLogger logger, String objectName, String message) {
      logger.logInfo(objectName, message);
    }
  }

}

/*
 * Maps each data-collection kind (queues, tables, views, streams and the general DataCollection)
 * to a Types constant and the Java class its values must be instances of. The shared base stores
 * that class and derives the semantic names from it. It checks source types loosely at type level
 * and checks each value's class at conversion time. Each nested subclass only passes its constant
 * and class to the constructor.
 */
package com.alvitra.sef.evtrigger.function.types;

import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.collection.AuditQueue;
import com.alvitra.cli.ds.collection.BlockingQueue;
import com.alvitra.cli.ds.collection.DirectoryTable;
import com.alvitra.cli.ds.collection.EventQueue;
import com.alvitra.cli.ds.collection.EventTable;
import com.alvitra.cli.ds.collection.FileTable;
import com.alvitra.cli.ds.collection.MessageQueue;
import com.alvitra.cli.ds.collection.ProcessQueue;
import com.alvitra.cli.ds.collection.SourceStream;
import com.alvitra.cli.ds.collection.Table;
import com.alvitra.cli.ds.collection.View;
import com.alvitra.cli.ds.collection.VirtualTable;

/**
 * Base class for all data-collection-related types. Each concrete data
 * collection type is a nested subclass of this class.
 */
abstract class DataCollectionType<T extends DataCollection> extends AbstractObjectType<T> {

  /**
   * The DataCollection subclass that converted values must be instances of.
   */
  private Class<?> clazz;

  protected DataCollectionType(Types type, Class<? extends DataCollection> clazz) {
    super(type);

    this.clazz = clazz;

    // The semantic class name is fully qualified, while the semantic name is the simple name, so
    // Table.class gives its qualified name and "Table".
    setSemanticTypeClassName(clazz.getName());
    setSemanticTypeName(clazz.getSimpleName());
  }

  @Override
  public T convertValue(Object value, Type<?> valueType) throws ValueConversionException {

    if (value == null)
      return null;

    // isAssignableFrom lets subclasses of clazz through, and the value is returned unchanged with
    // an unchecked cast.
    if (clazz.isAssignableFrom(value.getClass())) {
      return (T) value;
    } else {
      throw valueConversionException(value, valueType, null);
    }
  }

  @Override
  public void canConvert(Type<?> fromType) throws TypeConversionException {

    if (!canConvertInternal(fromType)) {
      throw typeConversionException(fromType, this);
    }
  }

  private boolean canConvertInternal(Type<?> fromType) {

    if (fromType.getType() == Types.NULLTYPE) {
      return true;

    } else if (fromType.getType() != Types.MAP &&
        fromType.getType() != Types.QUEUE &&
        fromType.getType() != Types.OBJECT &&
        !(fromType instanceof DataCollectionType)) {
      // This is reached only for a source that is none of MAP, QUEUE, OBJECT or a data-collection
      // type. Any DataCollectionType counts, not only the same kind, so TableType accepts an
      // EventQueueType source here and the mismatch surfaces only in convertValue's class check.
      return false;
    }

    return true;
  }

  @Override
  protected String onEscapeValue(Object value) {
    // Values are rendered with their own toString, without quotes.
    return value.toString();
  }

  // =========================================================

  static class BlockingQueueType extends DataCollectionType<BlockingQueue> {
    /**
     * Each nested type pairs one Types constant with the class that convertValue checks.
     */
    protected BlockingQueueType() {
      super(Types.BLOCKING_QUEUE, BlockingQueue.class);
    }
  }

  static class EventQueueType extends DataCollectionType<EventQueue> {
    protected EventQueueType() {
      super(Types.EVENT_QUEUE, EventQueue.class);
    }
  }

  static class AuditQueueType extends DataCollectionType<AuditQueue> {
    protected AuditQueueType() {
      super(Types.AUDIT_QUEUE, AuditQueue.class);
    }
  }

  static class MessageQueueType extends DataCollectionType<MessageQueue> {
    protected MessageQueueType() {
      super(Types.MESSAGE_QUEUE, MessageQueue.class);
    }
  }

  static class ProcessQueueType extends DataCollectionType<ProcessQueue> {
    protected ProcessQueueType() {
      super(Types.PROCESS_QUEUE, ProcessQueue.class);
    }
  }

  static class TableType extends DataCollectionType<Table> {
    protected TableType() {
      super(Types.TABLE, Table.class);
    }
  }

  static class EventTableType extends DataCollectionType<EventTable> {
    protected EventTableType() {
      super(Types.EVENT_TABLE, EventTable.class);
    }
  }

  static class FileTableType extends DataCollectionType<FileTable> {
    protected FileTableType() {
      super(Types.FILE_TABLE, FileTable.class);
    }
  }

  static class VirtualTableType extends DataCollectionType<VirtualTable> {
    protected VirtualTableType() {
      super(Types.VIRTUAL_TABLE, VirtualTable.class);
    }
  }

  static class DirectoryType extends DataCollectionType<DirectoryTable> {
    protected DirectoryType() {
      super(Types.DIRECTORY, DirectoryTable.class);
    }
  }

  static class ViewType extends DataCollectionType<View> {
    protected ViewType() {
      super(Types.VIEW, View.class);
    }
  }

  static class SourceStreamType extends DataCollectionType<SourceStream> {
    protected SourceStreamType() {
      super(Types.SOURCE_STREAM, SourceStream.class);
    }
  }

  static class DataspaceCollectionType extends DataCollectionType<DataCollection> {
    protected DataspaceCollectionType() {
      // Because the class is DataCollection itself, this type accepts any data-collection value at
      // conversion.
      super(Types.DATASPACE_COLLECTION, DataCollection.class);
    }
  }
}

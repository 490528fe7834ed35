/*
 * Implements the Table interface as a stateless forwarder: each method passes its own name and
 * arguments to invokeCollectionsMethod, or to invokeCollectionsMethodWithReturn with the expected
 * result class. Both helpers come from AbstractDataCollectionProxy. Rows, keys and conversions are
 * all handled behind those calls. Methods returning boolean or long unwrap a boxed result, so a
 * null result would throw NullPointerException instead of giving a default. Renaming a Java method
 * here does not change the string it forwards.
 */
package com.alvitra.ds.schema.collection.tspace.table;

import com.alvitra.cli.ds.collection.Table;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.AbstractDataCollectionProxy;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowSet;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Wrapper class for Table AbstractCollection.
 */
public class TableProxy extends AbstractDataCollectionProxy implements Table {

    @Override
    public void clear() throws DataspaceException {
        invokeCollectionsMethod("clear");
    }

    @Override
    public void clear(boolean force) throws DataspaceException {
        // The force flag is autoboxed to Boolean and sent under the same name as the no-argument
        // clear, so only the argument count separates the two.
        invokeCollectionsMethod("clear", force);
    }

    @Override
    public void deleteAll() throws DataspaceException {
        invokeCollectionsMethod("deleteAll");
    }

    @Override
    public boolean containsPrimarykey(String key) {
        return invokeCollectionsMethodWithReturn("containsPrimarykey", Boolean.class, key).booleanValue();
    }

    @Override
    public void delete(String selector) throws DataspaceException {
        invokeCollectionsMethod("delete", selector);
    }

    @Override
    public void delete(int index) {
        // The index is autoboxed to Integer and sent under the same name as delete(String), so
        // only the argument's runtime type tells the overloads apart.
        invokeCollectionsMethod("delete", index);
    }

    @Override
    public Row getRow(String rowKey) {
        return invokeCollectionsMethodWithReturn("getRow", Row.class, rowKey);
    }

    @Override
    public boolean hasForeignKey() {
        return invokeCollectionsMethodWithReturn("hasForeignKey", Boolean.class).booleanValue();
    }

    @Override
    public boolean hasPrimaryKey() {
        return invokeCollectionsMethodWithReturn("hasPrimaryKey", Boolean.class).booleanValue();
    }

    @Override
    public void insert(Object[] rowData) {
        // Wrapping rowData in a one-element array keeps the whole row as one argument; passed bare
        // to a varargs parameter, its values would spread out as separate arguments.
        invokeCollectionsMethod("insert", new Object[] { rowData });
    }

    @Override
    public void insert(Row rowData) {
        invokeCollectionsMethod("insert", rowData);
    }

    @Override
    public void insert(RowArray rowArray) {
        invokeCollectionsMethod("insert", rowArray);
    }

    @Override
    public void insert(RowSet rowSet) {
        invokeCollectionsMethod("insert", rowSet);
    }

    @Override
    public void insertAll(Table tableCollection) {
        invokeCollectionsMethod("insertAll", tableCollection);
    }

    @Override
    public void insertAll(String statement) {
        invokeCollectionsMethod("insertAll", statement);
    }

    @Override
    public boolean isEmpty() {
        return invokeCollectionsMethodWithReturn("isEmpty", Boolean.class).booleanValue();
    }

    @Override
    public Set<String> primaryKeySet() {
        // Set.class is a raw class, so nothing at runtime checks that the returned set holds only
        // strings.
        return invokeCollectionsMethodWithReturn("primaryKeySet", Set.class);
    }

    @Override
    public RowSet rowSet() {
        return invokeCollectionsMethodWithReturn("rowSet", RowSet.class);
    }

    @Override
    public RowSet select(String whereStatement) {
        return invokeCollectionsMethodWithReturn("select", RowSet.class, whereStatement);
    }

    @Override
    public long size() {
        // The Long result is unwrapped with longValue, turning the forwarded count into a
        // primitive.
        return invokeCollectionsMethodWithReturn("size", Long.class).longValue();
    }

    @Override
    public void update(int index, Row row) {
        invokeCollectionsMethod("update", row);
    }

    @Override
    public void update(String rowId, Object[] rowData) {
        // Here rowData is one of two arguments, so it already travels as a single array and needs
        // no wrapping.
        invokeCollectionsMethod("update", rowId, rowData);
    }

    @Override
    public void update(String selector, Row row) {
        invokeCollectionsMethod("update", selector, row);
    }

    @Override
    public void upsert(Row row) {
        invokeCollectionsMethod("upsert", row);
    }

    @Override
    public void upsert(Object[] rowData) {
        // Uses the same one-element wrapping as insert(Object[]), for the same varargs reason.
        invokeCollectionsMethod("upsert", new Object[] { rowData });
    }

    @Override
    public RowSet toRowSet() {
        return invokeCollectionsMethodWithReturn("toRowSet", RowSet.class);
    }

    @Override
    public Map<?, ?> toMap() {
        return invokeCollectionsMethodWithReturn("toMap", Map.class);
    }

    @Override
    public Queue<?> toQueue() {
        return invokeCollectionsMethodWithReturn("toQueue", Queue.class);
    }

    @Override
    public void fromRowSet(RowSet rowSet) {
        invokeCollectionsMethod("fromRowSet", rowSet);
    }

    @Override
    public void fromQueue(Queue<?> queueCollection) {
        invokeCollectionsMethod("fromQueue", queueCollection);
    }

    @Override
    public void drainFromQueue(Queue<?> queueCollection) {
        invokeCollectionsMethod("drainFromQueue", queueCollection);
    }

    @Override
    public void fromMap(Map<?, ?> map) {
        invokeCollectionsMethod("fromMap", map);
    }

    @Override
    public Table toTableCollection() {
        return invokeCollectionsMethodWithReturn("toTableCollection", Table.class);
    }

    @Override
    public com.alvitra.cli.ds.collection.Map toMapCollection() {
        // The full package name is required because the imported Map refers to java.util.Map.
        return invokeCollectionsMethodWithReturn("toMapCollection", com.alvitra.cli.ds.collection.Map.class);
    }

    @Override
    public com.alvitra.cli.ds.collection.Queue toQueueCollection() {
        // The full name is needed here too, since the plain name Queue refers to the imported
        // java.util.Queue.
        return invokeCollectionsMethodWithReturn("toQueueCollection", com.alvitra.cli.ds.collection.Queue.class);
    }
}

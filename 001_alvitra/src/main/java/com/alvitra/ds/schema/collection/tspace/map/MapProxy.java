package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Map;
import com.alvitra.cli.ds.collection.Table;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.AbstractDataCollectionProxy;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;
import com.alvitra.sef.dispatcher.AccessibleObjectComponent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MapProxy 
        extends AbstractDataCollectionProxy
        implements Map {

    /**
     * Passes a timeout of -1 milliseconds, whereas the one-argument waitToTake passes 0. Both end
     * in the three-argument form, which leaves the meaning of the timeout to the remote side.
     */
    @Override
    public Object take( Object key ) {
        checkKeyNotNull("containsKey", key);
        return waitToTake(key, -1, TimeUnit.MILLISECONDS);
    }

    @Override
    public Object waitToTake(Object key) {
        checkKeyNotNull("containsKey", key);
        return waitToTake(key, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public Object waitToTake(Object key, long timeout, TimeUnit unit) {
        checkKeyNotNull("containsKey", key);
        return invokeCollectionsMethodWithReturn("waitToTake", Object.class, key, timeout, unit);
    }

    /**
     * The remote size comes back as a Long and is narrowed to int here, so counts above
     * Integer.MAX_VALUE wrap.
     */
    @Override
    public int size() {
        return invokeCollectionsMethodWithReturn("size", Long.class).intValue();
    }

    @Override
    public boolean isEmpty() {
        return invokeCollectionsMethodWithReturn("isEmpty", Boolean.class);
    }

    @Override
    public boolean containsKey(Object key) {
        checkKeyNotNull("containsKey", key);
        return invokeCollectionsMethodWithReturn("containsKey", Boolean.class, key);
    }

    @Override
    public boolean containsValue(Object value) {
        return invokeCollectionsMethodWithReturn("containsValue", Boolean.class, value);
    }

    @Override
    public Object get(Object key) {
        checkKeyNotNull("get", key);
        return invokeCollectionsMethodWithReturn("get", Object.class, key);
    }

    @Override
    public Object put(Object key, Object value) {
        checkKeyNotNull("put", key);
        return invokeCollectionsMethodWithReturn("put", Object.class, key, value);
    }

    @Override
    public Object remove(Object key) {
        checkKeyNotNull("remove", key);
        return invokeCollectionsMethodWithReturn("remove", Object.class, key);
    }

    @Override
    public void putAll( java.util.Map source ) {
        checkArgumentNotNull("putAll", source);
        final java.util.Map finalMap = source;
        AbstractAccessibleObjectForCollectionsProxy.RemoteRequestExecutor<Integer> executor = new AbstractAccessibleObjectForCollectionsProxy.RemoteRequestExecutor<Integer>() {
            // Kept as a mutable field rather than using finalMap directly because
            // objectInOtherSysplex replaces it with a local copy before sending.
            private java.util.Map map = finalMap;
            public Integer objectNotProxy() {
                invokeCollectionsMethod("putAll", map);
                return 0;
            }

            // Copying a map into itself is rejected with a DataspaceException instead of being
            // forwarded.
            public Integer objectTheSame() {
                throw new DataspaceException("Specified map is the same.");
            }

            // Only another MapProxy can be named by its collection; any other map in the same
            // accessor is sent as plain data through objectNotProxy. For a proxy, this map's
            // accessor supplies the component type and name, and the source supplies the
            // collection name.
            public Integer objectInTheSameAccessor() {
                if (map instanceof MapProxy) {
                    objectInTheSameNode(((AccessibleObjectComponent)accessor).getComponentType(),
                            ((AccessibleObjectComponent)accessor).getComponentName(),
                            ((MapProxy)map).getCollectionName());
                }
                else {
                    objectNotProxy();
                }
                return 0;
            }

            public Integer objectInTheSameNode(String componentType, String componentName, String collectionName) {
                // Reuses the sysplex path with an empty node name, so both cases end in the same
                // four-string remote putAll call.
                return objectInTheSameSysplex("", componentType, componentName, collectionName);
            }

            public Integer objectInTheSameSysplex(String nodeName, String componentType, String componentName, String collectionName) {
                invokeCollectionsMethod("putAll", nodeName, componentType, componentName, collectionName);
                return 0;
            }

            // A map outside the current sysplex cannot be addressed by name, so its entries are
            // copied into a local HashMap and sent as data through the client via objectNotProxy.
            public Integer objectInOtherSysplex(String nodeName, String componentType, String componentName, String collectionName) {
                Trace.logInfo(this, "Map '" + collectionName + "' passed to putAll method is not in current sysplex. Data will be transfered thru client.");
                map = new HashMap( map );
                return objectNotProxy();
            }
        };
        executeRemoteRequest(source, executor);
    }

    @Override
    public void clear() {
        invokeCollectionsMethod("clear");
    }

    @Override
    public Set<Object> keySet() {
        return invokeCollectionsMethodWithReturn("keySet", Set.class);
    }

    @Override
    public Collection<Object> values() {
        return invokeCollectionsMethodWithReturn("values", Collection.class);
    }

    @Override
    public Set<java.util.Map.Entry> entrySet() {
        return invokeCollectionsMethodWithReturn("entrySet", Set.class);
    }

    @Override
    public RowSet toRowSet() {
        return invokeCollectionsMethodWithReturn("toRowSet", RowSet.class);
    }

    @Override
    public java.util.Map<?,?> toMap() {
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
    public void fromQueue(Queue<?> queue) {
        invokeCollectionsMethod("fromQueue", queue);
    }

    @Override
    public void drainFromQueue(Queue<?> queue) {
        invokeCollectionsMethod("drainFromQueue", queue);
    }

    @Override
    public void fromMap(java.util.Map<?, ?> map) {
        invokeCollectionsMethod("fromMap", map);
    }

    @Override
    public com.alvitra.cli.ds.collection.Table toTableCollection() {
        return invokeCollectionsMethodWithReturn("toTableCollection", Table.class);
    }

    @Override
    public com.alvitra.cli.ds.collection.Map toMapCollection() {
        return invokeCollectionsMethodWithReturn("toMapCollection", Map.class);
    }

    @Override
    public com.alvitra.cli.ds.collection.Queue toQueueCollection() {
        return invokeCollectionsMethodWithReturn("toQueueCollection", com.alvitra.cli.ds.collection.Queue.class);
    }

    /**
     * The operation name is only used in the exception message, to show which call got the null
     * key.
     */
    private void checkKeyNotNull(String operation, Object key) {
        if (key == null) {
            throw new DataspaceException("Null key not allowed in map, operaton '" + operation + "'.");
        }
    }

}

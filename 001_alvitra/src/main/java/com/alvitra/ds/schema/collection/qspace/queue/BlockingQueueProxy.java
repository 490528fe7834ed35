/*
 * Client-side BlockingQueue that forwards each operation by method name to the server collection.
 * Failures arrive as DataspaceException, and the blocking methods rethrow them through
 * unwrapDataspaceExceptionTo so the declared InterruptedException can reach the caller. drainTo
 * picks a transfer path from where the target collection lives: a plain local collection, this
 * same queue, one in the same accessor, node or sysplex, or one elsewhere.
 */
package com.alvitra.ds.schema.collection.qspace.queue;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.BlockingQueue;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.qspace.AbstractQueueProxy;
import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BlockingQueueProxy extends AbstractQueueProxy implements BlockingQueue {

    @Override
    public boolean offer(Object e, long timeout, TimeUnit unit)
            throws InterruptedException {
        // Null elements are rejected here on the client before any remote call.
        checkArgumentNotNull("offer", e);
        try {
            return invokeCollectionsMethodWithReturn("offer", Boolean.class,
                    e, timeout, unit);
        } catch (DataspaceException ds) {
            throw unwrapDataspaceExceptionTo(ds, InterruptedException.class);
        }
    }

    @Override
    public Object poll(long timeout, TimeUnit unit) throws InterruptedException {
        try {
            return invokeCollectionsMethodWithReturn("poll", Object.class, timeout, unit);
        } catch (DataspaceException ds) {
            throw unwrapDataspaceExceptionTo(ds, InterruptedException.class);
        }
    }

    @Override
    public Object pollLast(long timeout, TimeUnit unit) throws InterruptedException {
        try {
            return invokeCollectionsMethodWithReturn("pollLast", Object.class, timeout, unit);
        } catch (DataspaceException ds) {
            throw unwrapDataspaceExceptionTo(ds, InterruptedException.class);
        }
    }


    @Override
    public Object take() throws InterruptedException {
        try {
            return invokeCollectionsMethodWithReturn("take", Object.class);
        } catch (DataspaceException ds) {
            throw unwrapDataspaceExceptionTo(ds, InterruptedException.class);
        }
    }

    @Override
    public Object takeLast() throws InterruptedException {
        try {
            return invokeCollectionsMethodWithReturn("takeLast", Object.class);
        } catch (DataspaceException ds) {
            throw unwrapDataspaceExceptionTo(ds, InterruptedException.class);
        }
    }

    @Override
    public void put(Object e) throws InterruptedException {
        checkArgumentNotNull("put", e);
        try {
            invokeCollectionsMethod("put", e);
        } catch (DataspaceException ds) {
            throw unwrapDataspaceExceptionTo(ds, InterruptedException.class);
        }
    }

    @Override
    public int remainingCapacity() {
        // This method declares no checked exception, so there is no unwrapping.
        return invokeCollectionsMethodWithReturn("remainingCapacity", Integer.class);
    }

    @Override
    public int drainTo(Collection<? super Object> c) {
        // Integer.MAX_VALUE acts as no practical limit on the number of elements moved.
        return this.drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(final Collection<? super Object> c, final int maxElements) {
        // An empty selector applies no filter.
        return this.drainToImpl(c, maxElements, "");
    }

    protected int drainToImpl(final Collection<? super Object> c, final int maxElements, final String selector) {
        checkArgumentNotNull("drainTo", c);
        AbstractAccessibleObjectForCollectionsProxy.RemoteRequestExecutor<Integer> executor = new AbstractAccessibleObjectForCollectionsProxy.RemoteRequestExecutor<Integer>() {

            @Override
            public Integer objectNotProxy() {
                // The server removes up to maxElements elements and returns them, and they are
                // added to c here. The count is the size of that list, not the result of addAll.
                List<Object> list = invokeCollectionsMethodWithReturn("drain", List.class, maxElements, selector);
                c.addAll(list);
                return list.size();
            }

            @Override
            public Integer objectTheSame() {
                // Draining a queue into itself is refused.
                throw new DataspaceException("Specified collection is the same.");
            }

            @Override
            public Integer objectInTheSameAccessor() {
                // Here the target is passed to the server's drainTo, so elements move there
                // instead of through the client.
                return invokeCollectionsMethodWithReturn("drainTo", Integer.class, c, maxElements, selector);
            }

            @Override
            public Integer objectInTheSameNode(String componentType, String componentName, String collectionName) {
                // The same node is handled as the same sysplex with an empty node name.
                return objectInTheSameSysplex("", componentType, componentName, collectionName);
            }

            @Override
            public Integer objectInTheSameSysplex(String nodeName, String componentType, String componentName, String collectionName) {
                // The remote target is named by node, component and collection, and the server
                // performs the transfer.
                return invokeCollectionsMethodWithReturn("drainTo", Integer.class, nodeName, componentType, componentName, collectionName, maxElements, selector);
            }

            @Override
            public Integer objectInOtherSysplex(String nodeName,
                    String componentType, String componentName,
                    String collectionName) {
                // When the target lies outside the sysplex, this falls back to the local path, so
                // every element passes through the client.
                Trace.logInfo(this, "Collection '" + collectionName + "' passed to drainTo method is not in current sysplex. Data will be transfered thru client.");
                return objectNotProxy();
            }
        };
        // c and these callbacks go to executeRemoteRequest, and its result is the count returned.
        return executeRemoteRequest(c, executor);
    }
}

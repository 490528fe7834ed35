/*
 * Base for LOB client objects. Each one takes a new identifier at construction from the shared
 * counter in AccessibleObjectsCache and exposes its matching proxy through getProxy.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectsCache;

public abstract class AbstractRowSetLobClient implements AccessibleObject {

    private long id;

    AbstractRowSetLobClient() {
        this.id= AccessibleObjectsCache.objectsCounter.incrementAndGet();
    }

    public long getId() {
        return id;
    }

    @Override
    abstract public AbstractRowSetLobProxy getProxy();
}

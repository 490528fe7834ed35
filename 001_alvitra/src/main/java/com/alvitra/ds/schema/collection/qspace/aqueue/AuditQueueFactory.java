/*
 * Client-side audit queue factory that fixes the event property settings. The included and
 * excluded property lists cannot be set and always read back as new empty lists. The source event
 * is always reported as included and stored as a blob, and the setters for both refuse any change.
 */
package com.alvitra.ds.schema.collection.qspace.aqueue;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side representation of the audit queue factory.
 *
 * @see AuditQueueFactoryImpl
 */
public class AuditQueueFactory extends EventQueueFactory {
    /**
     * Rejects every call, whatever the list, with DataspaceException.
     */
    @Override
    public void setExcludedProperties(List<String> eventProps) {
        throw new DataspaceException("Set 'excluded properties' is not allowed for audit queue.");
    }

    @Override
    public List<String> getExcludedProperties() {
        // A fresh list is returned on each call, so changes the caller makes to it are not kept.
        return new ArrayList<String>();
    }

    @Override
    public void setIncludedProperties(List<String> eventProps) {
        throw new DataspaceException("Set 'included properties' is not allowed for audit queue.");
    }

    @Override
    public List<String> getIncludedProperties() {
        return new ArrayList<String>();
    }

    @Override
    public boolean isSourceEventIncluded() {
        return true;
    }

    @Override
    public boolean isSourceEventAsBlob() {
        return true;
    }

    @Override
    public void setSourceEventIncluded(boolean include) {
        throw new DataspaceException("Set 'source event included' is not allowed for audit queue. Source event is included by default");
    }

    @Override
    public void setSourceEventAsBlob(boolean sourceEventAsBlob) {
        throw new DataspaceException("Set 'source event as blob' is not allowed for audit queue. Source event is stored as blob by default");
    }
}

/*
 * Client handle for configuring an event table collection that holds no state of its own. Each
 * setter passes its method name and argument to the inherited invokeCollectionsMethod. Each getter
 * passes the name plus the expected result class to invokeCollectionsMethodWithReturn. Besides the
 * consumer and event properties contract and the time window contract, it adds constraint, primary
 * key and event scope accessors. No call order is enforced here.
 */
package com.alvitra.ds.schema.collection.tspace.etable;

import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.schema.collection.AbstractCollectionFactory;
import com.alvitra.sef.enums.EventScope;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventTableFactory
        extends AbstractCollectionFactory
        implements ConsumerAndEventPropertiesFactoryInterface, TimeWindowFactoryInterface
{
    /**
     * The constraint text is forwarded as given, without parsing.
     */
    public void setConstraint( String constraint ) {
        invokeCollectionsMethod("setConstraint", constraint);
    }

    public String getConstraint() {
        return invokeCollectionsMethodWithReturn("getConstraint",String.class);
    }

    public void setPrimaryKeyColumns( List<String> primaryKeyColumns ) {
        invokeCollectionsMethod("setPrimaryKeyColumns",primaryKeyColumns);
    }

    public List<String> getPrimaryKeyColumns() {
        // List.class carries no element type, so the returned list is assumed, not checked, to
        // hold strings.
        return invokeCollectionsMethodWithReturn("getPrimaryKeyColumns",List.class);
    }

    /**
     * The Boolean result is unboxed into the primitive return type, so a null reply throws
     * NullPointerException; the same holds for the other boolean and long getters.
     */
    public boolean isConsumer() {
        return invokeCollectionsMethodWithReturn("isConsumer",Boolean.class);
    }

    public void setIsConsumer( boolean isConsumer ) {
        invokeCollectionsMethod("setIsConsumer",isConsumer);
    }

    public boolean isConsumerAsync() {
        return invokeCollectionsMethodWithReturn("isConsumerAsync", Boolean.class);
    }

    public void setIsConsumerAsync( boolean isConsumerAsync ) {
        invokeCollectionsMethod("setIsConsumerAsync",isConsumerAsync);
    }

    public EventScope getEventScope() {
        return invokeCollectionsMethodWithReturn("getEventScope",EventScope.class);
    }

    public void setEventScope( EventScope scope ) {
        invokeCollectionsMethod("setEventScope",scope);
    }

    public String getSelector() {
        return invokeCollectionsMethodWithReturn("getSelector",String.class);
    }

    public void setSelector( String selector ) {
        invokeCollectionsMethod("setSelector",selector);
    }

    /**
     * Excluded and included property names are set through separate calls; this class does not
     * reconcile the two lists.
     */
    public void setExcludedProperties( List<String> excludedProps ) {
        invokeCollectionsMethod("setExcludedProperties",excludedProps);
    }

    public List<String> getExcludedProperties() {
        return invokeCollectionsMethodWithReturn("getExcludedProperties",List.class);
    }

    public void setIncludedProperties( List<String> includedProps ) {
         invokeCollectionsMethod("setIncludedProperties",includedProps);
    }

    public List<String> getIncludedProperties() {
        return invokeCollectionsMethodWithReturn("getIncludedProperties",List.class);
    }

    public boolean isSourceEventIncluded() {
        return invokeCollectionsMethodWithReturn("isSourceEventIncluded",Boolean.class);
    }

    public boolean isSourceEventAsBlob() {
        return invokeCollectionsMethodWithReturn("isSourceEventAsBlob",Boolean.class);
    }

    /**
     * The blob flag is forwarded independently of the inclusion flag; neither setter touches the
     * other.
     */
    public void setSourceEventIncluded(boolean value) {
        invokeCollectionsMethod("setSourceEventIncluded",value);
    }

    public void setSourceEventAsBlob(boolean value) {
        invokeCollectionsMethod("setSourceEventAsBlob",value);
    }

    /**
     * The window accessors combine a CollectionWindowType with a window size and a check interval,
     * each paired with its own TimeUnit.
     */
    public CollectionWindowType getWindowType() {
        return invokeCollectionsMethodWithReturn("getWindowType",CollectionWindowType.class);
    }

    public void setWindowType(CollectionWindowType windowType) {
        invokeCollectionsMethod("setWindowType",windowType);
    }

    public long getWindowSize() {
        return invokeCollectionsMethodWithReturn("getWindowSize",Long.class);
    }

    /**
     * Window size and check interval are plain longs whose meaning depends on the matching
     * TimeUnit, which is set through a separate call.
     */
    public void setWindowSize(long windowSize) {
        invokeCollectionsMethod("setWindowSize",windowSize);
    }

    public TimeUnit getTimeWindowUnit() {
        return invokeCollectionsMethodWithReturn("getTimeWindowUnit",TimeUnit.class);
    }

    public void setTimeWindowUnit(TimeUnit timeWindowUnit) {
        invokeCollectionsMethod("setTimeWindowUnit",timeWindowUnit);
    }

    public long getWindowCheckInterval() {
        return invokeCollectionsMethodWithReturn("getWindowCheckInterval",Long.class);
    }

    public void setWindowCheckInterval(long windowCheckInterval) {
        invokeCollectionsMethod("setWindowCheckInterval",windowCheckInterval);
    }

    public TimeUnit getWindowCheckIntervalUnit() {
        return invokeCollectionsMethodWithReturn("getWindowCheckIntervalUnit",TimeUnit.class);
    }

    public void setWindowCheckIntervalUnit(TimeUnit windowCheckIntervalUnit) {
        invokeCollectionsMethod("setWindowCheckIntervalUnit",windowCheckIntervalUnit);
    }
}

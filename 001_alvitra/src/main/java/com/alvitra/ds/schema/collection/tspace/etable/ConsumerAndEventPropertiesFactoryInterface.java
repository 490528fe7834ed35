/*
 * Accessor contract for event-consumer settings: consumer and async flags, a selector, included
 * and excluded event property lists, and whether the source event is kept, optionally as a blob.
 * EventTableFactory implements it.
 */
package com.alvitra.ds.schema.collection.tspace.etable;

import java.util.List;

public interface ConsumerAndEventPropertiesFactoryInterface {
    boolean isConsumer();
    void setIsConsumer(boolean isConsumer);
    boolean isConsumerAsync();
    void setIsConsumerAsync(boolean isConsumerAsync);
    String getSelector();
    void setSelector(String selector);
    void setExcludedProperties(List<String> eventProperties);
    List<String> getExcludedProperties();
    void setIncludedProperties(List<String> eventProperties);
    List<String> getIncludedProperties();
    boolean isSourceEventIncluded();
    boolean isSourceEventAsBlob();
    void setSourceEventIncluded(boolean value);
    void setSourceEventAsBlob(boolean value);
}
